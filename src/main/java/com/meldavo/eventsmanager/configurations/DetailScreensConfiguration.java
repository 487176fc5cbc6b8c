/*
 * Holds, per event, which tabs each kind of detail screen shows and in what order, plus whether
 * section headers are shaded. The constructor fills every tab list with a built-in default.
 * populateConfigurationValues then replaces a list only when its key appears in the loaded
 * "config" object, parsing the comma-separated string through toSegmentsArray.
 */
package com.meldavo.eventsmanager.configurations;

import com.meldavo.eventsmanager.EventConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailScreensConfiguration extends EventConfiguration {

	// variables
	private String[] exhibitorTabs;
	private String[] sessionTabs;
	private String[] productTabs;
	private String[] personTabs;
	private String[] locationTabs;
	/**
	 * Stays false until populateConfigurationValues runs with a loaded configuration, which sets
	 * it to true unless the config gives a value.
	 */
	private boolean sectionHeaderShadingEnabled;
	
	// constructor
	public DetailScreensConfiguration(String eventIdentifier) {
		super(eventIdentifier);
		
		// set package name
		packageName = "android_detail_screens";		
		
		// create the default values (used if they are not specified in the configuration)
		exhibitorTabs = new String[] { "image", "title", "contact_details", "description", "locations", "related_products", "related_people", "related_sessions", "related_documents", "related_categories", "brands" };
		sessionTabs = new String[] { "image", "title", "session_info", "survey", "description", "locations", "related_companies", "related_people", "related_sessions", "related_documents" };
		productTabs = new String[] { "image", "title", "contact_details", "description", "locations", "related_companies", "related_sessions", "related_documents" };
		personTabs = new String[] { "image_title", "survey", "contact_details", "description", "related_sessions", "related_documents" };
		locationTabs = new String[] { "related_sessions" };
		
	}

	// method to populate all variables associated with the configuration
	@Override
	protected void populateConfigurationValues() throws JSONException {
		if (configuration != null) {
			JSONObject config = configuration.getJSONObject("config");
			// The company_tabs key feeds exhibitorTabs; an absent key keeps the constructor
			// default rather than clearing it.
			if (config.has("company_tabs")) {
				exhibitorTabs = toSegmentsArray(config.getString("company_tabs"));
			}
			if (config.has("session_tabs")) {
				sessionTabs = toSegmentsArray(config.getString("session_tabs"));
			}
			if (config.has("product_tabs")) {
				productTabs = toSegmentsArray(config.getString("product_tabs"));
			}
			if (config.has("person_tabs")) {
				personTabs = toSegmentsArray(config.getString("person_tabs"));
			}
			if (config.has("location_tabs")) {
				locationTabs = toSegmentsArray(config.getString("location_tabs"));
			}			
			
			sectionHeaderShadingEnabled = true;
			if (config.has("section_header_shading_enabled")) {
				sectionHeaderShadingEnabled = config.getBoolean("section_header_shading_enabled");
			}
		}
	}
	
	// getters
	public String[] getExhibitorTabs() {
		return exhibitorTabs;
	}
	public String[] getSessionTabs() {
		return sessionTabs;
	}
	public String[] getProductTabs() {
		return productTabs;
	}
	public String[] getPersonTabs() {
		return personTabs;
	}
	public String[] getLocationTabs() {
		return locationTabs;
	}
	public boolean isSectionHeaderShadingEnabled() {
		return sectionHeaderShadingEnabled;
	}	
	
	// helpers
	static String[] toSegmentsArray(String input) {
		return input.toLowerCase().replaceAll(" ", "").split(",");
	}
	
}
