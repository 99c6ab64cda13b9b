/*
 * A page whose events and refresh both work by running script strings: feature codes pick which
 * request to send, and refresh asks for the city list and sets the header.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import jaldalio.core.AppSettings;
import jaldalio.core.ScriptRunner;

public final class CinemaMenu extends BasePage {
	
	public CinemaMenu( boolean enabled) {
		super( enabled );
	}

	/**
	 * Only codes 201, 203 and 207 run a request; any other code does nothing, yet true is still
	 * returned.
	 */
	public final boolean handleEvent(Feature feature) {
		if (feature.getX()==201){
			ScriptRunner.runScript("rpc(3&mode=html&city_code=$city_code&cx=$x&cy=$y,t,f)");
		} else
		if (feature.getX()==203){
			ScriptRunner.runScript("rpc(4&mode=html&city_code=$city_code&cx=$x&cy=$y,t,f)");
		} else
		if (feature.getX()==207){
			ScriptRunner.runScript("rpc(cjgCinemasForMovie&movie_id=$movie_id&city_code=$city_code&cx=$x&cy=$y,t,f)");
		}
		return true;
	}
	
	
	public final String getKey() {
		return "cjg";
	}
	
	public final void refresh() {
		try {			
			ScriptRunner.runScript("rpc(cjgCities&mode=html,f,f)");
			Image.createImage("/res/img/cjg/cjg-logo.png");
			setupHeader(AppSettings.getLocalizedString( 1 ), AppSettings.getLocalizedString( 2 ),  AppSettings.getLocalizedString( 0 ));
		} catch (Throwable e) {}
	}
	

}
