/*
 * Holds the media type from PrivatePreference in a static field; init loads it and registers a
 * listener that reloads it on each preference update.
 */
package cn.gardario.preference;

public class MediaPreference {
	
	public static String mediaType = "SYSTEM";
	
	public static void loadMediaType()
	{
		mediaType = PrivatePreference.getValue("media_type", MediaPreference.mediaType);
	}
	
	public static void init()
	{
		loadMediaType();
		
		PrivatePreference.addUpdateListener(new IUpdatePreferenceListener() {
			
			@Override
			public void onUpdate()
			{
				loadMediaType();
			}
		});
	}
}
