/*
 * Lazily reads models, healthDataIsEmpty and version from config.properties on the classpath,
 * through one shared instance. Each getter reloads the whole file while its own field is still
 * empty. A missing or blank key therefore triggers a reread on every call and yields the empty
 * string, or false.
 */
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

	/**
	 * An IOException leaves the fields unchanged. Values are trimmed, and healthDataIsEmpty is
	 * lowercased, so " TRUE " counts as true.
	 */
	private void loadProp(){
		Properties prop = new Properties();
		try (InputStream in = PropLoad.class.getClassLoader().getResourceAsStream("config.properties")) {
			prop.load(in);
			String loadedModels = prop.getProperty("models");
			String loadedHealthDataIsEmpty = prop.getProperty("healthDataIsEmpty");
			String loadedVersion = prop.getProperty("version");
			if(loadedModels != null) models = loadedModels.trim();
			if(loadedHealthDataIsEmpty != null) healthDataIsEmpty = loadedHealthDataIsEmpty.trim().toLowerCase();
			if(loadedVersion != null) version = loadedVersion.trim();
		} catch (IOException e) {
		}
		
	}

}
