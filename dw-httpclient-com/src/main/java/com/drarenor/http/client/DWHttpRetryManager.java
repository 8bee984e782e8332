/*
 * Works out which retry rule applies to an outgoing HTTP request and caches the result in its
 * HttpContext. getRetryInfo resolves an app id: "eai:*" for requests with a digi-service header,
 * otherwise the context app id, then a host mapping, then the raw host. It looks up that app's
 * config from the provider, falling back to the EAI or general default built in the constructor.
 * It takes the first enabled path definition that passes a predicate, and certain connection
 * exceptions get a basic rule when nothing matches. A shared instance must be registered through
 * setDWHttpRetryManager before getInstance is called.
 */
package com.drarenor.http.client;

import com.drarenor.http.client.config.DWAppServiceRetryConfig;
import com.drarenor.http.client.config.DWHttpAPIInfoProvider;
import com.drarenor.http.client.config.DWHttpPathPredicateDefinition;
import com.drarenor.http.client.config.DWHttpRetryConfigProvider;
import com.drarenor.http.client.config.DWHttpRetryDefinition;
import com.drarenor.http.client.event.DWHttpRetryEvent;
import com.drarenor.http.client.exception.DWHttpRetryIOException;
import com.drarenor.http.client.utils.DWHttpRetryPredicates;
import com.drarenor.http.context.DWHttpContextUtils;
import com.drarenor.http.context.DWHttpRetryInfo;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.protocol.HttpContext;

public class DWHttpRetryManager {
	private static Log log = LogFactory.getLog(DWHttpRetryManager.class);
	
	/**
	 * Every EAI request resolves to this app id, and the code-level EAI default uses it as its
	 * path, so EAI settings in the config provider are keyed by it.
	 */
	private static final String APP_ID_ALL_EAI = "eai:*";
	/**
	 * The constructor asks the config provider for this id first, and builds a code-level general
	 * default only when the provider returns null.
	 */
	public static String GENERAL_API_DEFAULT_CONFIG_APP_ID = "general-api:default";
	public static String EAI_API_DEFAULT_CONFIG_APP_ID = "eai-api:default";
	
	
	/**
	 * Stays null until setDWHttpRetryManager runs; until then getInstance throws.
	 */
	private static DWHttpRetryManager instance;
	
	private DWHttpRetryEventHandler retryEventHandler;
	/**
	 * Returned by getRetryEventHandler while no handler is set, so event firing never has to check
	 * for null.
	 */
	private DWHttpRetryEventHandler dummyRetryEventHandler = new DWDummyRetryEventHandler();
	
	public DWHttpRetryEventHandler getRetryEventHandler() {
		if(retryEventHandler == null) {
			return dummyRetryEventHandler;
		}else {
			return retryEventHandler;
		}
	}

	public void setRetryEventHandler(DWHttpRetryEventHandler retryEventHandler) {
		this.retryEventHandler = retryEventHandler;
	}

	public static DWHttpRetryManager getInstance() {
		if(instance == null) {
			throw new RuntimeException("DWHttpRetryManager instance is not ready, please contact DAP for this issue."); 
		}
		return instance;
	}

	public static void setDWHttpRetryManager(DWHttpRetryManager httpRetryManager) {
		instance = httpRetryManager;
	}
	
	/**
	 * Kept when the constructor receives null properties.
	 */
	private DWHttpRetryProperties retryProperties = new DWHttpRetryProperties();
	/**
	 * May be null when the provider has no entry and the matching properties flag is off;
	 * getRetryInfo then skips the default lookup.
	 */
	private DWAppServiceRetryConfig generalAPIDefaultAppRetryConfig;
	private DWAppServiceRetryConfig eaiAPIDefaultAppRetryConfig;
	
	private DWHttpRetryConfigProvider retryConfigProvider;
	private DWHttpAPIInfoProvider apiInfoProvider;
	private DWHTTPHostAppIdMapper hostAppIdMapper;
	
	public DWHttpRetryManager(DWHttpRetryConfigProvider retryConfigProvider, DWHttpAPIInfoProvider apiInfoProvider, DWHTTPHostAppIdMapper hostAppIdMapper, DWHttpRetryProperties retryProperties) {
		Objects.requireNonNull(retryConfigProvider, "retryConfigProvider can not be null!");
		Objects.requireNonNull(apiInfoProvider, "apiInfoProvider can not be null!");
		Objects.requireNonNull(hostAppIdMapper, "hostAppIdMapper can not be null!");
		
		this.retryConfigProvider = retryConfigProvider;
		this.apiInfoProvider = apiInfoProvider;
		this.hostAppIdMapper = hostAppIdMapper;
		if(retryProperties != null) {
			this.retryProperties = retryProperties;
		}
		// The code-level builders get the constructor argument, not the field, so null properties
		// leave both code-level defaults absent even though the field then holds default flags.
		DWAppServiceRetryConfig userDefinedGeneralAPIDefaultConfig = this.retryConfigProvider.getConfig(GENERAL_API_DEFAULT_CONFIG_APP_ID);
		this.generalAPIDefaultAppRetryConfig = (userDefinedGeneralAPIDefaultConfig == null ? createCodeLevelGeneralAPIDefaultRetryConfig(retryProperties) : userDefinedGeneralAPIDefaultConfig);
		
		DWAppServiceRetryConfig userDefinedEAIAPIDefaultConfig = this.retryConfigProvider.getConfig(EAI_API_DEFAULT_CONFIG_APP_ID);
		this.eaiAPIDefaultAppRetryConfig = (userDefinedEAIAPIDefaultConfig == null ? createCodeLevelEAIAPIDefaultRetryConfig(retryProperties) : userDefinedEAIAPIDefaultConfig);
	}
	
	public DWHttpRetryProperties getRetryProperties() {
		return retryProperties;
	}
	
	private DWAppServiceRetryConfig createCodeLevelGeneralAPIDefaultRetryConfig(DWHttpRetryProperties retryProperties) {
		// Off by default (generalAPIDefaultConfigEnabled starts false), so without user settings
		// non-EAI requests get no default rule.
		if(retryProperties == null || retryProperties.isGeneralAPIDefaultConfigEnabled() == false) {
			return null;
		}
		
		DWHttpRetryBackoff defaultBackoff = new DWHttpRetryArithmeticSequenceBackoff(2 * 1000L, 12 * 1000L, 2 * 1000);
		DWAppServiceRetryConfig codeLevelGeneralDefaultConfig = new DWAppServiceRetryConfig(GENERAL_API_DEFAULT_CONFIG_APP_ID);
		codeLevelGeneralDefaultConfig.setEnable(true);
		// One enabled path definition that retries up to 3 times on status 502 or 503 for GET,
		// POST, PUT and DELETE.
		DWHttpPathPredicateDefinition defaultGeneralAPIPathPredicateDefinition = new DWHttpPathPredicateDefinition("/**");
		codeLevelGeneralDefaultConfig.addPathDefinition(defaultGeneralAPIPathPredicateDefinition);
		defaultGeneralAPIPathPredicateDefinition.setEnable(true);
		DWHttpRetryDefinition defaultGeneralAPIRetryDefinition = new DWHttpRetryDefinition();
		defaultGeneralAPIPathPredicateDefinition.setRetry(defaultGeneralAPIRetryDefinition);
		defaultGeneralAPIRetryDefinition.setRetries(3);
		defaultGeneralAPIRetryDefinition.setStatusArray("502", "503");
		defaultGeneralAPIRetryDefinition.setMethodArray("GET", "POST", "PUT", "DELETE");
		defaultGeneralAPIRetryDefinition.setBackoff(defaultBackoff);
		return codeLevelGeneralDefaultConfig;
	}
	
	private DWAppServiceRetryConfig createCodeLevelEAIAPIDefaultRetryConfig(DWHttpRetryProperties retryProperties) {
		if(retryProperties == null || retryProperties.isEaiAPIDefaultConfigEnabled() == false) {
			return null;
		}
		
		DWHttpRetryBackoff defaultBackoff = new DWHttpRetryArithmeticSequenceBackoff(2 * 1000L, 12 * 1000L, 2 * 1000);
		DWAppServiceRetryConfig codeLevelEAIAPIDefaultConfig = new DWAppServiceRetryConfig(EAI_API_DEFAULT_CONFIG_APP_ID);
		codeLevelEAIAPIDefaultConfig.setEnable(true);
		// Same shape as the general default, but the path is the EAI app id and 404 is also
		// retried.
		DWHttpPathPredicateDefinition defaultEAIAPIPathPredicateDefinition = new DWHttpPathPredicateDefinition(APP_ID_ALL_EAI);
		codeLevelEAIAPIDefaultConfig.addPathDefinition(defaultEAIAPIPathPredicateDefinition);
		defaultEAIAPIPathPredicateDefinition.setEnable(true);
		DWHttpRetryDefinition defaultEAIAPIRetryDefinition = new DWHttpRetryDefinition();
		defaultEAIAPIPathPredicateDefinition.setRetry(defaultEAIAPIRetryDefinition);
		defaultEAIAPIRetryDefinition.setRetries(3);
		defaultEAIAPIRetryDefinition.setStatusArray("404", "502", "503");
		defaultEAIAPIRetryDefinition.setMethodArray("GET", "POST", "PUT", "DELETE");
		defaultEAIAPIRetryDefinition.setBackoff(defaultBackoff);
		return codeLevelEAIAPIDefaultConfig;
	}
	
	
	/**
	 * Used only when no configured rule matched and the IOException is one the properties force to
	 * retry. It sets 3 retries and 5 NoHttpResponseException retries with empty status and method
	 * lists. Its idempotence supplier always returns false.
	 */
	private DWHttpRetryInfo createBasicRetryInfo() {
		String targetInfo = "basic retry";
		
		DWHttpPathPredicateDefinition basicPathPredicateDefinition = new DWHttpPathPredicateDefinition();
		DWHttpRetryDefinition retryDefinition = new DWHttpRetryDefinition();
		retryDefinition.setRetries(3).setBackoff(new DWHttpRetryArithmeticSequenceBackoff(2 * 1000L, 12 * 1000L, 2 * 1000))
				.setStatuses("").setMethods("").setNoHttpResponseExRetries(5);
		basicPathPredicateDefinition.setRetry(retryDefinition);
		return new DWHttpRetryInfo(basicPathPredicateDefinition, targetInfo, () -> false);
	}
	
	/**
	 * Returns null for a null exception, for any other exception type, or when the matching force
	 * flag is off.
	 */
	private DWHttpRetryInfo getDefaultRetryInfoIfPossible(IOException exception) {
		DWHttpRetryInfo retryInfo = null;
		
		if(exception instanceof NoHttpResponseException && getRetryProperties().isForceToRetryNoHttpResponseException()) {
			log.debug("DWDefaultHttpRequestRetryHandler >> create basic retry info mode for NoHttpResponseException.");
			retryInfo = createBasicRetryInfo();
			//不检查api幂等性
			retryInfo.setCheckIdempotenceEnabled(false);
		}else if(exception instanceof UnknownHostException  && getRetryProperties().isForceToRetryUnknownHostException()) {
			log.debug("DWDefaultHttpRequestRetryHandler >> create basic retry info mode for UnknownHostException.");
			retryInfo = createBasicRetryInfo();
			//不检查api幂等性
			retryInfo.setCheckIdempotenceEnabled(false);
		}
		
		return retryInfo;
	}
	
	public DWHttpRetryEvent fireBeforeRetryEvent(DWHttpRetryInfo retryInfo, HttpContext httpContext, IOException exception) {
		DWHttpRetryEvent event = new DWHttpRetryEvent(retryInfo, httpContext, exception);
		this.fireBeforeRetryEventCore(event);
		return event;
	}
	
	public DWHttpRetryEvent fireBeforeRetryEvent(DWHttpRetryInfo retryInfo, HttpContext httpContext, HttpResponse response) {
		DWHttpRetryEvent event = new DWHttpRetryEvent(retryInfo, httpContext, response);
		this.fireBeforeRetryEventCore(event);
		return event;
	}
	
	/**
	 * Handler failures are logged and swallowed, so a broken handler cannot stop the retry; the
	 * event is still returned to the caller.
	 */
	private void fireBeforeRetryEventCore(DWHttpRetryEvent event) {
		try {
			this.getRetryEventHandler().beforeRetry(event);
		}catch(Exception e) {
			log.warn(String.format("DWHttpRetryEventHandler(%s) failed!", this.getRetryEventHandler().getClass().getName()), e);
		}
	}
	
	/**
	 * A cached value in the context is used when present. Otherwise the JSON header is parsed and
	 * its prod, name and tenant_id entries are stored. A missing or unparsable header stores null
	 * service info, and the value setEAIServiceInfo returns becomes the answer.
	 */
	private boolean isEAIService(HttpContext context) {
		Boolean isEaiService = DWHttpContextUtils.isEAIService(context);
		if(isEaiService == null) {
			DWHttpTargetEAIServiceInfo targetEAIServiceInfo = null;
			HttpRequest httpRequest = DWHttpContextUtils.getRequest(context);
			Header header = httpRequest.getFirstHeader("digi-service");
			if(header != null) {
				String headerValue = header.getValue();
				try {
					Map<String, Object> digiServiceMap = new Gson().fromJson(headerValue, Map.class);
					String productName = (String) digiServiceMap.get("prod");
					String serviceName = (String) digiServiceMap.get("name");
					String tenantId = (String) digiServiceMap.get("tenant_id");
					targetEAIServiceInfo = new DWHttpTargetEAIServiceInfo(productName, serviceName, tenantId);
					log.debug("DWHttpRetryManager.isEAIService, found eai digi-service header, target service = " + targetEAIServiceInfo);
				}catch(Exception e) {
					log.error(String.format("DWHttpRetryManager.isEAIService, parse eai digi-service header(%s) failed!", headerValue), e);
				}
			}
			isEaiService = DWHttpContextUtils.setEAIServiceInfo(context, targetEAIServiceInfo);
		}
		return isEaiService;
	}

	/**
	 * Lookup order is EAI id, then context app id, then host-mapped id, then the host itself. Only
	 * a mapped id is written back to the context.
	 */
	private String getAppId(HttpContext context) {
		String contextAppId;
		boolean isEAIService = this.isEAIService(context);
		log.debug("DWHttpRetryManager.getAppId, isEAIService = " + isEAIService);
		if(isEAIService) {
			contextAppId = APP_ID_ALL_EAI;
		}else {
			contextAppId = DWHttpContextUtils.getAppId(context);
			log.debug("DWHttpRetryManager.getAppId, first look contextAppId = " + contextAppId);
			
			if(contextAppId == null) {
				String contextHost = DWHttpContextUtils.getHost(context);
				if(contextHost != null) {
					log.debug("DWHttpRetryManager.getAppId, host = " + contextHost);
					contextAppId = hostAppIdMapper.getFirstAppId(contextHost);
					if(contextAppId != null) {
						DWHttpContextUtils.setAppId(context, contextAppId); //设置回context
						log.debug("DWHttpRetryManager.getAppId, host mapping appId = " + contextAppId);
					}else {
						// The bare host becomes the config key, so provider entries can also be
						// keyed by host name.
						contextAppId = contextHost;
					}
				}
			}
		}
		
		log.debug("DWHttpRetryManager.getAppId, final contextAppId = " + contextAppId);
		
		return contextAppId;
	}
	
	private DWAppServiceRetryConfig getDefaultConfig(boolean isEAIService) {	
		if(isEAIService) {
			return this.eaiAPIDefaultAppRetryConfig;
		}else {
			return this.generalAPIDefaultAppRetryConfig;
		}
	}

	public DWHttpRetryInfo getRetryInfo(HttpContext context) {
		return getRetryInfo(null, context);
	}
	
	/**
	 * A DWHttpRetryIOException already carries its rule and skips every lookup. Otherwise a
	 * non-null hasRetry means an earlier call resolved this context, and the cached value is
	 * returned.
	 */
	public DWHttpRetryInfo getRetryInfo(IOException exception, HttpContext context) {
		if(exception instanceof DWHttpRetryIOException) {
			DWHttpRetryIOException retryEx = (DWHttpRetryIOException) exception;
			return retryEx.getRetryInfo();
		}
		
		Boolean hasRetry = DWHttpContextUtils.hasRetry(context);
		if(hasRetry == null) {
			boolean foundAppConfig = false;
			boolean isUserConfig = false;
			boolean checkingIdempotence = true;
			boolean getMethod = false;
			
			DWHttpPathPredicateDefinition matchedDefinition = null;
			
			DWHttpRetryInfo retryInfo = null;
			log.debug("DWHttpRetryManager > start searching retry setting...");
			
			String contextAppId = this.getAppId(context);
			// Must follow getAppId, which runs isEAIService and so stores the EAI flag in the
			// context before it is read here.
			boolean isEAIService = DWHttpContextUtils.isEAIService(context);
			
			DWAppServiceRetryConfig appRetryConfig = this.retryConfigProvider.getConfig(contextAppId);
			
			if(appRetryConfig != null && appRetryConfig.isEnable()) {
				foundAppConfig = true;
				matchedDefinition = this.getMappingPathPredicateDefinition(context, appRetryConfig);
			}
			
			// Reached when the app has no enabled config or none of its paths match; in both cases
			// the default config is tried.
			if(matchedDefinition == null) {
				DWAppServiceRetryConfig defaultAppRetryConfig = getDefaultConfig(isEAIService);
				if(defaultAppRetryConfig != null && defaultAppRetryConfig.isEnable()) {
					foundAppConfig = true;
					matchedDefinition = this.getMappingPathPredicateDefinition(context, defaultAppRetryConfig);
				}
			}else {
				//到这一步，说明找到了，当前的api有配置
				isUserConfig = true; 
				// Only user-defined matches take this flag; default matches keep checking
				// idempotence unless the method is GET.
				checkingIdempotence = retryProperties.isUserConfigCheckIdempotence();
			}
			
			String targetInfo;
			if(isEAIService) {
				DWHttpTargetEAIServiceInfo eaiServiceInfo = DWHttpContextUtils.getEAIServiceInfo(context);
				targetInfo = String.format("<productName=%s>%s", eaiServiceInfo.getProductName(), eaiServiceInfo.getServiceName());
				
			}else {
				HttpRequest request = DWHttpContextUtils.getRequest(context);
				String method = request.getRequestLine().getMethod();
				// Case-insensitive, so "get" and "GET" both turn off the idempotence check and set
				// the GET flag, whether or not a rule matched.
				if("get".equalsIgnoreCase(method)) {
					log.debug("DWHttpRetryManager > get method, no need to check API idempotence.");
					checkingIdempotence = false;
					getMethod = true;
				}
				targetInfo = String.format("<host/domain=%s, appId=%s, httpMethod=%s>%s", DWHttpContextUtils.getHost(context), contextAppId, method, DWHttpContextUtils.getServicePath(context));
			}
			
			
			if(matchedDefinition == null) {
				log.debug(String.format(foundAppConfig? "DWHttpRetryManager > no matching path retry definition for target API(%s)!": "DWHttpRetryManager > there is no retry setting for target API(%s)!", targetInfo));
			}else {
				// The supplier is lazy, so the API info provider is consulted only when the retry
				// info evaluates idempotence.
				retryInfo = new DWHttpRetryInfo(matchedDefinition, targetInfo, () -> apiInfoProvider.handleAsIdempotent(context));
				retryInfo.setAppId(contextAppId);
				retryInfo.setCheckIdempotenceEnabled(checkingIdempotence);
				if(isUserConfig) {
					log.debug(String.format("DWHttpRetryManager > found user defined retry definition(appid=%s, path=%s, hasRetryObject=%s) for target API(%s), checkIdempotence=%s", 
							contextAppId, matchedDefinition.getPath(), matchedDefinition.getRetry() != null, targetInfo, checkingIdempotence));
				}else {
					log.debug(String.format("DWHttpRetryManager > found [%s path=%s, hasRetryObject=%s] retry definition for target API(%s), checkIdempotence=%s", 
							(isEAIService?EAI_API_DEFAULT_CONFIG_APP_ID :GENERAL_API_DEFAULT_CONFIG_APP_ID), matchedDefinition.getPath(), matchedDefinition.getRetry() != null, targetInfo, checkingIdempotence));
				}
			}
			// The exception fallback runs only when no configured rule matched; a match always
			// wins over the basic rule.
			if(retryInfo == null) {
				retryInfo = getDefaultRetryInfoIfPossible(exception);
			}
			if(retryInfo != null) {
				retryInfo.setGetMethod(getMethod);
			}
			// The result is stored even when null, so later calls for the same context can reuse
			// it instead of searching again.
			DWHttpContextUtils.setRetryInfo(context, retryInfo);
			return retryInfo;
		}else {
			return DWHttpContextUtils.getRetryInfo(context);
		}
	}

	/**
	 * Disabled paths are dropped first, and the first remaining definition in list order that
	 * passes the predicate wins. Any config other than the general default counts as user-defined
	 * here, including the EAI default. Those use matchPath when userConfigCheckIdempotence is on;
	 * every other case uses the default predicate.
	 */
	private DWHttpPathPredicateDefinition getMappingPathPredicateDefinition(HttpContext context, DWAppServiceRetryConfig appRetryConfig) {
		List<DWHttpPathPredicateDefinition> definitions = appRetryConfig.getPaths().stream()
				.filter(DWHttpPathPredicateDefinition::isEnable)
				.collect(Collectors.toList());
		
		boolean userDefinedConfig = appRetryConfig != this.generalAPIDefaultAppRetryConfig;
		
		BiPredicate<DWHttpPathPredicateDefinition, HttpContext> predicate = 
				(userDefinedConfig && retryProperties.isUserConfigCheckIdempotence()) ? DWHttpRetryPredicates::matchPath : DWHttpRetryPredicates.getDefaultRetryPredicate();
		
		return definitions.stream()
				.filter(p -> predicate.test(p, context))
				.findFirst()
				.orElse(null);
	}
}
