/*
 * Serves app settings by key, starting from the map that the local reader supplies. When a
 * configuration service origin is set, the endpoint entries are overwritten with values fetched
 * from that service. The constructor starts the fetch on the background executor if the device is
 * online; otherwise it registers a network-change handler that starts the fetch once the device is
 * online. getString can also run the same fetch synchronously on the caller's thread when an
 * endpoint key is requested before a fetch has succeeded. The typed getters parse the strings that
 * getString returns.
 */
package com.adobe.symp15.configuration;

import android.net.NetworkInfo;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.TargetDimension;
import com.adobe.symp15.library.model.Marketplace;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.utils.NetworkUtils;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SettingsService
{
    
    /**
     * Maps each settings key that the service can supply to the key of the matching entry in the
     * service's endpoints response. It is static, so every instance shares it.
     */
    static Map<String, String> _endpointMap = new HashMap<String, String>();
    
    static {
        _endpointMap.put("Endpoints/DirectEntitlement", "external_signin");
        _endpointMap.put("Endpoints/DirectEntitlementVersion", "external_signin_version");        
        _endpointMap.put("Endpoints/ExplodedContentService", "exploded_content");
        _endpointMap.put("Endpoints/FulfillmentEdge", "edge"); 
        _endpointMap.put("Endpoints/FulfillmentOrigin", "origin"); 
        _endpointMap.put("Endpoints/EntitlementOrigin", "entitlement"); 
        _endpointMap.put("Endpoints/LoggingService", "logging");
    }
    
    private ConfigService _configService;
    private LocalSettingsReader _localSettingsReader;
    private BackgroundExecutor _backgroundExecutor;
    private NetworkUtils _networkUtils;
    /**
     * Starts as the reader's map; the refresher later replaces the endpoint entries in it.
     */
    private Map<String, Object> _settings;
    	

	/**
	 * run is synchronized on the Runnable itself, so a background run and a direct run from
	 * getString never overlap; the second caller finds hasRetrievedEndpoints already true and does
	 * nothing. The check before the request skips work once it is done, and the check after it
	 * applies values only when this request succeeded.
	 */
	private Runnable _endpointSettingsRefresher = new Runnable()
    {
        public synchronized void run()
        {
            if (!_configService.hasRetrievedEndpoints())
            {
                ConfigService.ViewerRoleResponse willRetrieve = _configService.getViewerRoleEndpoints(getString("Endpoints/ConfigurationServiceOrigin"),
                        getString("AccountId"), getString("IntegratorId"), null);

                if (_configService.hasRetrievedEndpoints())
                {
                	DpsLog.d(DpsLogCategory.CONFIG, "[Configuration Service] : Apply configuration from service: ");
                	
                	for (Map.Entry<String, String> entry : _endpointMap.entrySet())
                	{
                		DpsLog.d(DpsLogCategory.CONFIG, "[Configuration Service] : " + entry.getKey() + " : " +willRetrieve.endpoints.get(entry.getValue()));
                		                		                		
                		String endpoint =  willRetrieve.endpoints.get(entry.getValue());
                		             		
                		// When the local settings already hold this key, the service value
                		// supplies protocol, host, port and leading path, and the local value's
                		// path is appended to it; otherwise the service value is stored as is.
                		if(_settings.containsKey(entry.getKey()))
                		{
                			endpoint = replaceRootPath(endpoint, _settings.get(entry.getKey()).toString());
                		}
                		
                		_settings.put(entry.getKey(), endpoint);
                	}
                	// Stop listening for network.
                    _networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
                }
            }
        }
    };
    
    /**
     * Runs on each network-change signal and queues a fetch only when isOnline reports true; the
     * NetworkInfo argument is not used.
     */
    private Signal.Handler<NetworkInfo> _networkChangeHandler = new Signal.Handler<NetworkInfo>()
    {
        @Override
        public void onDispatch(NetworkInfo _connected)
        {
            if (_networkUtils.isOnline())
            {
                _backgroundExecutor.execute(_endpointSettingsRefresher);
            }
        }
    };

    
    @Inject
    public SettingsService(ConfigService configService, LocalSettingsReader localSettingsReader, 
            BackgroundExecutor backgroundExecutor, NetworkUtils networkUtils)
    {
    	_configService = configService;
        _localSettingsReader = localSettingsReader;
        _backgroundExecutor = backgroundExecutor;
        _networkUtils = networkUtils;
        // Settings must be loaded first, because the getString call below reads _settings to find
        // the configuration service origin.
        _settings = _localSettingsReader.getSettings();
        
        //If the local configuration suggests that we use the viewer role service, we have some initializeing to do          
        if (!Strings.isNullOrEmpty(getString("Endpoints/ConfigurationServiceOrigin")))
        {            
            // When online, fetch in the background now; when offline, wait for the network signal,
            // whose handler fetches once the device is online.
            if (_networkUtils.isOnline())
            {
                _backgroundExecutor.execute(_endpointSettingsRefresher);
            }
            else
            {
                _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
            }
        }
        else
        {
            DpsLog.w(DpsLogCategory.CONFIG, "No config service endpoint found");
        }
    }
    
    /**
     * Builds a URL from the service URL's protocol, host and port plus the two paths joined end to
     * end; for example, paths /content and /v2 give /content/v2. If either input fails to parse,
     * the local setting value is returned unchanged. Query strings and fragments from both inputs
     * are dropped.
     */
    private String replaceRootPath(String newUrl, String settingsUrl)
    {
    	URL retrivedUrl = null;
    	URL settingUrl = null;
    	
    	try
    	{
    		retrivedUrl = new URL(newUrl);
    	}
    	catch (MalformedURLException e)
    	{
    		DpsLog.e(DpsLogCategory.CONFIG, "Error when parse Url from configuration service." + newUrl);
    		return settingsUrl;
    	}
    	
    	try
    	{			
			settingUrl = new URL(settingsUrl);
		}
		catch (MalformedURLException e) 
		{
			DpsLog.e(DpsLogCategory.CONFIG, "Error when parse Url from setting." + settingsUrl);
    		return settingsUrl;
		}
    	    	
    	try 
    	{
			// getPort is -1 when the service URL has no explicit port, and passing -1 back keeps
			// the port absent.
			retrivedUrl = new URL(retrivedUrl.getProtocol(), retrivedUrl.getHost(), retrivedUrl.getPort(), retrivedUrl.getPath() + settingUrl.getPath());
		}
    	catch(MalformedURLException e)
    	{
    		// On this failure the parsed service URL is returned without the local path.
    		DpsLog.e(DpsLogCategory.CONFIG, "Error when composing Url from setting.");    		
		}
    	
		return retrivedUrl.toString();
	}

	/**
     * Looks up the string associated with the specified key. If the key
     * is associated with an endpoint, attempt to retrieve the value 
     * using a network call (it it hasn't happened already)
     * @param key the setting key we're looking up
     * @return the setting value
     */
    public String getString(String key)
    {
        // If there is a config service, and this is a key that is retrieved from the service, attempt
        // to retrieve the config service configuration
        // Retrieve the endpoint config from the viewer role service
        if (_endpointMap.containsKey(key) && !Strings.isNullOrEmpty(getString("Endpoints/ConfigurationServiceOrigin")))
        {
            // Attempt to refresh configuration...
            if (!_configService.hasRetrievedEndpoints() && _networkUtils.isOnline())
            {
                // This runs on the calling thread and blocks it for the network request. The
                // origin key tested in the condition is not in the endpoint map, so the nested
                // getString call cannot recurse further.
                _endpointSettingsRefresher.run();
            }
        }

        // The cast assumes the stored value is a string; a key absent from the map returns null.
        return (String) _settings.get(key);
    }
    
    public Integer getInteger(String key)
    {
        String stringValue = getString(key);
        // Ints.tryParse returns null for text that is not a valid int, so null means missing or
        // unparseable; for example, 12 gives 12 while 12.5 gives null.
        return stringValue != null ? Ints.tryParse(stringValue) : null;
    }
    
    public Float getFloat(String key)
    {
        String stringValue = getString(key);
        // Floats.tryParse likewise yields null for unparseable text; for example, 1.5 gives 1.5f
        // and abc gives null.
        return stringValue == null ? null : Floats.tryParse(stringValue);
    }
    
    public Boolean getBoolean(String key)
    {

        Boolean boolValue = null;
        String stringValue = getString(key);
        if (stringValue != null)
        {
            // Matching ignores case, so TRUE and False both parse; any other text, such as yes or
            // 1, leaves the result null.
            if ("true".equalsIgnoreCase(stringValue))
            {
                boolValue = true;
            }
            else if ("false".equalsIgnoreCase(stringValue))
            {
                boolValue = false;
            }
        }

        return boolValue;
    }
   
    public Marketplace getMarketplace()
    {
        //super hacky, might need a better way to do this
        Marketplace val;
        try
        {
            // Matching is exact and case sensitive, and an unknown value gives NONE. A missing
            // Marketplace makes equals throw on null, which the catch also turns into NONE.
            val = getString("Marketplace").equals("GooglePlay") ? Marketplace.GOOGLE :
                  getString("Marketplace").equals("Amazon") ? Marketplace.AMAZON :
                  getString("Marketplace").equals("Samsung") ? Marketplace.SAMSUNG : 
                                                                 Marketplace.NONE;
        }
        catch(Throwable ex)
        {
            val = Marketplace.NONE;
        }

        return val;
    }

    public Collection<TargetDimension> getSupportedRenditions()
    {
        Collection<TargetDimension> targetDimensions = null;
        
        // The entry is stored as an Object, so whatever the reader put under SupportedRenditions
        // is returned as is, or null when the key is absent.
        @SuppressWarnings("unchecked")
        Collection<TargetDimension> settingsRenditions = (Collection<TargetDimension>)_settings.get("SupportedRenditions");
        
        if (settingsRenditions != null)
        {
            targetDimensions = (Collection<TargetDimension>)settingsRenditions;
        }
        
        return targetDimensions;
    }
    
    /**
     * Returns a comma delimited list of the supported renditions, or null if there are none.
     */
    public String getSupportedRenditionsAsServerString()
    {
    	String supportedRenditionsString = null;
    	
    	Collection<TargetDimension> targetDimensions = getSupportedRenditions();
    	if (null != targetDimensions && targetDimensions.size() > 0)
    	{
    		// Each element is written with its toString and joined with commas and no spaces; an
    		// empty or missing collection gives null rather than an empty string.
    		supportedRenditionsString = Joiner.on(",").join(targetDimensions);
    	}
    	
    	return supportedRenditionsString;
    }
    
    public boolean isAdobeContentViewer()
    {
       // True when no AccountId is set or it is empty.
       return Strings.isNullOrEmpty(getString("AccountId"));
    }
}
