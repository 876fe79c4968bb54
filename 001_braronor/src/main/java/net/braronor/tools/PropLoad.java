package net.braronor.tools;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropLoad {
	private static PropLoad prop = new PropLoad();
	private String models = "";
	private String healthDataIsEmpty = "";
	private String version = "";
	
	static public PropLoad getInstance(){
		return prop;
	}
	
	public String getModels(){
		if(models.isEmpty()){
			this.loadProp();
		}
		return models;
	}
	
	public boolean isEmptyHealthData(){
		if(healthDataIsEmpty.isEmpty())
			this.loadProp();
		return healthDataIsEmpty.equals("true");
	}
	
	public String getVersion(){
		if(version.isEmpty()){
			this.loadProp();
		}
		return version;
	}

	private void loadProp(){
		Properties prop = new Properties();
		try (InputStream in = PropLoad.class.getClassLoader().getResourceAsStream("config.properties")) {
			prop.load(in);
			String temp = prop.getProperty("models");
			String temp2 = prop.getProperty("healthDataIsEmpty");
			String temp3 = prop.getProperty("version");
			if(temp != null) models = temp.trim();
			if(temp2 != null) healthDataIsEmpty = temp2.trim().toLowerCase();
			if(temp3 != null) version = temp3.trim();
		} catch (IOException e) {
		}
		
	}

}
