/*
 * Reports the configured version and caches it in vers. main prints it. getCheckHealthData returns
 * an empty string when healthDataIsEmpty is set; otherwise it returns the model, port and version
 * on separate lines, with a blank line before the version.
 */
package net.braronor.tools;

/**
 * 版本定义
 * 该类用于获取设定的版本号，校验信息等
 *
 */
public class Version {
	public static String vers = "";
	public static void main(String[] args) {
		vers = PropLoad.getInstance().getVersion();
		System.out.println(vers+"\n");
	}
	public static String getCheckHealthData(String modelName,String portName){
		vers = PropLoad.getInstance().getVersion();
		if(PropLoad.getInstance().isEmptyHealthData()){
			return "";
		}
		return "" + modelName + "" + '\n' + "" + portName + "\n" + '\n' + ""+ vers + "";
	}
}
