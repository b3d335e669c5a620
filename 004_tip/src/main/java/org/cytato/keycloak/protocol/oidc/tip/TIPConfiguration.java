/*
 * Loads the TIP service configuration from YAML into a tree of plain bean classes and fills in
 * remote issuer introspection endpoints that the YAML leaves out. A file path or stream is parsed
 * by SnakeYAML into Config, which the constructor keeps and hands to a one-off background thread.
 * That thread runs checkIssuerIntrospectionEndpoints, which asks Utils for each missing endpoint
 * and writes it back into the same RemoteIssuer objects. The getters return those live objects, so
 * callers share them with the discovery thread and may see a null introspection endpoint until
 * discovery has finished.
 */
package org.cytato.keycloak.protocol.oidc.tip;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.cytato.keycloak.protocol.oidc.Utils;
import org.jboss.logging.Logger;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

public class TIPConfiguration {

    private static final Logger logger = Logger.getLogger(TIPConfiguration.class);

    /**
     * The parsed tree is kept by reference, so the discovery thread and every getter work on this
     * same instance.
     */
    private final Config config;
    
    /**
     * Returns without waiting for discovery, so a slow or failing lookup never delays or fails
     * construction.
     */
    public TIPConfiguration(Config config) {
    	this.config = config;
    	// Missing introspection endpoints are discovered in the background
    	ExecutorService executor = Executors.newSingleThreadExecutor();
    	// The Future is discarded, so an exception from discovery never reaches the constructor's
    	// caller: it is logged here instead.
    	executor.submit(()->{
    		try {
    			checkIssuerIntrospectionEndpoints(this.config);
    		} catch (RuntimeException e) {
    			logger.error("Cannot discover the missing introspection endpoints", e);
    		}
    	});
    	// shutdown lets the already submitted task run to completion but accepts no new tasks, so
    	// the worker thread ends once discovery is done instead of staying idle.
    	executor.shutdown();
    }
    
    /**
     * Opens the file, delegates to the stream overload and closes the file through
     * try-with-resources whether parsing succeeds or not. Any exception, such as a missing file or
     * YAML that does not fit Config, is wrapped with the path in the message; failures of the
     * later background discovery are not reported here.
     */
    public static TIPConfiguration loadFromYAML(String yamlConfigFile) throws TIPConfigurationException {
        try (InputStream yamlConfigInputStream = new FileInputStream(yamlConfigFile)) {
        	return loadFromYAML(yamlConfigInputStream);
        }catch (Exception e) {
        	throw new TIPConfigurationException("Cannot load YAML confguration from file "+yamlConfigFile, e);
        }

    }
    
    /**
     * Parses one YAML document into Config and starts endpoint discovery through the constructor.
     * The stream is not closed here, so the caller keeps ownership of it, and parse errors come
     * out as unchecked SnakeYAML exceptions rather than TIPConfigurationException.
     */
    public static TIPConfiguration loadFromYAML(InputStream yamlConfigInputStream) {

        // The Constructor is rooted at Config, so top-level keys map onto its bean properties;
        // because the setters use snake_case names, YAML keys such as remote_issuers or
        // fallback_issuer_unknown_token_issuer bind without renaming.
        Yaml yaml = new Yaml(new Constructor(Config.class, new LoaderOptions()));
        
        return new TIPConfiguration(yaml.loadAs(yamlConfigInputStream, Config.class));
        
    }
    
    /**
     * Fills each null introspection endpoint in order: the unknown-token-issuer fallback, then the
     * unsupported-token-issuer fallback, then each remote issuer in list order. A null fallback is
     * skipped and the linked issuer is never looked up. The first exception stops the remaining
     * lookups and propagates to the caller, which inside the constructor's task means it is only
     * logged.
     */
    protected static void checkIssuerIntrospectionEndpoints(Config config) {
    	Config.TipConfig tip = config.getTip();
        // Example: a fallback with only issuer_url set gets its endpoint from discovery, while one
        // that also sets introspection_endpoint is left as written.
        if(tip.getFallback_issuer_unknown_token_issuer()!=null && tip.getFallback_issuer_unknown_token_issuer().getIntrospection_endpoint()==null) {
            String issuerUrl = tip.getFallback_issuer_unknown_token_issuer().getIssuer_url();
            logger.debugf("Discovering introspection endpoint for unknown_token_issuer fallback at: %s", issuerUrl);
            String discoveredEndpoint = Utils.getIntrospectionEndpoint(issuerUrl);
            logger.debugf("Discovered unknown_token_issuer endpoint is: %s", discoveredEndpoint);
            // The write goes through the volatile field, so threads reading the endpoint see the
            // discovered value once this line has run.
            tip.getFallback_issuer_unknown_token_issuer().setIntrospection_endpoint(discoveredEndpoint);
        }

        if(tip.getFallback_issuer_unsupported_token_issuer() !=null && tip.getFallback_issuer_unsupported_token_issuer().getIntrospection_endpoint() == null) {
        	String issuerUrl = tip.getFallback_issuer_unsupported_token_issuer().getIssuer_url();
            logger.debugf("Discovering introspection endpoint for unsupported_token_issuer fallback at: %s", issuerUrl);
            String discoveredEndpoint = Utils.getIntrospectionEndpoint(issuerUrl);
            logger.debugf("Discovered unsupported_token_issuer endpoint is: %s", discoveredEndpoint);
            tip.getFallback_issuer_unsupported_token_issuer().setIntrospection_endpoint(discoveredEndpoint);
        }
        
        // A null remote_issuers list makes this loop throw, leaving the fallbacks above already
        // filled but no remote issuer.
        for(Config.TipConfig.RemoteIssuer remoteIssuer : tip.getRemote_issuers()) {
            if(remoteIssuer.getIntrospection_endpoint() == null) {
            	
            	String remoteIssuerIssuerUrl = remoteIssuer.getIssuer_url();

                logger.debugf("Discovering introspection endpoint for remote issuer: %s", remoteIssuerIssuerUrl);
                String discoveredEndpoint = Utils.getIntrospectionEndpoint(remoteIssuerIssuerUrl);
                logger.debugf("Discovered remote issuer endpoint is: %s", discoveredEndpoint);
                remoteIssuer.setIntrospection_endpoint(discoveredEndpoint);
            }
        }

    	
    }
    /**
     * The three getters return the stored Config's sections themselves, so changes made by
     * discovery or by any caller are visible to every holder of this configuration.
     */
    public Config.ServerConfig getServer() {	
		return this.config.getServer();
	}

	public Config.LoggingConfig getLogging() {
		return this.config.getLogging();
	}

	public Config.TipConfig getTip() {
		return this.config.getTip();
	}

    /**
     * Root of the YAML mapping; a section absent from the YAML has no setter called and stays
     * null.
     */
    public static class Config{

    	private ServerConfig server;
    	private LoggingConfig logging;
    	private TipConfig tip;

        public ServerConfig getServer() {
			return server;
		}
		public void setServer(ServerConfig server) {
			this.server = server;
		}
		public LoggingConfig getLogging() {
			return logging;
		}
		public void setLogging(LoggingConfig logging) {
			this.logging = logging;
		}
		public TipConfig getTip() {
			return tip;
		}
		public void setTip(TipConfig tip) {
			this.tip = tip;
		}
		
    	public static class ServerConfig {
    		/**
    		 * A primitive, so it reads as 0 when the YAML has no port key.
    		 */
    		private int port;
    		private TlsConfig tls;
    		
    		public int getPort() {
				return port;
			}
			public void setPort(int port) {
				this.port = port;
			}
			public TlsConfig getTls() {
				return tls;
			}
			public void setTls(TlsConfig tls) {
				this.tls = tls;
			}
			public static class TlsConfig {
    			/**
    			 * Boolean wrappers let an absent key stay null, distinct from an explicit false;
    			 * unboxing a null value throws NullPointerException.
    			 */
    			private Boolean enabled;
    			private Boolean redirect_http;
    			private Boolean use_custom_port;
    			private String cert;
    			private String key;
    			
    			public Boolean getEnabled() {
    				return enabled;
    			}
    			public void setEnabled(Boolean enabled) {
    				this.enabled = enabled;
    			}
    			public Boolean getRedirect_http() {
    				return redirect_http;
    			}
    			public void setRedirect_http(Boolean redirect_http) {
    				this.redirect_http = redirect_http;
    			}
    			public Boolean getUse_custom_port() {
    				return use_custom_port;
    			}
    			public void setUse_custom_port(Boolean use_custom_port) {
    				this.use_custom_port = use_custom_port;
    			}
    			public String getCert() {
    				return cert;
    			}
    			public void setCert(String cert) {
    				this.cert = cert;
    			}
    			public String getKey() {
    				return key;
    			}
    			public void setKey(String key) {
    				this.key = key;
    			}
    			
        	}
    	}

    	public static class LoggingConfig {
    		private AccessLog access;
    		private InternalLog internal;
    		
    		public AccessLog getAccess() {
				return access;
			}

			public void setAccess(AccessLog access) {
				this.access = access;
			}

			public InternalLog getInternal() {
				return internal;
			}

			public void setInternal(InternalLog internal) {
				this.internal = internal;
			}

			public static class AccessLog {
    			private String dir;
    			/**
    			 * A primitive, so an absent key reads as false.
    			 */
    			private boolean stderr;
    			
    			public String getDir() {
    				return dir;
    			}
    			public void setDir(String dir) {
    				this.dir = dir;
    			}
    			public boolean isStderr() {
    				return stderr;
    			}
    			public void setStderr(boolean stderr) {
    				this.stderr = stderr;
    			}
    			
        	}

    		public static class InternalLog {
    			private String dir;
    			private boolean stderr;
    			private String level;
    			private SmartLog smart;
    			
    			public String getDir() {
    				return dir;
    			}
    			public void setDir(String dir) {
    				this.dir = dir;
    			}
    			public boolean isStderr() {
    				return stderr;
    			}
    			public void setStderr(boolean stderr) {
    				this.stderr = stderr;
    			}
    			public String getLevel() {
    				return level;
    			}
    			public void setLevel(String level) {
    				this.level = level;
    			}
    			public SmartLog getSmart() {
    				return smart;
    			}
    			public void setSmart(SmartLog smart) {
    				this.smart = smart;
    			}


    			public static class SmartLog {
    				private boolean enabled;
    				private String dir;
    				public boolean isEnabled() {
    					return enabled;
    				}
    				public void setEnabled(boolean enabled) {
    					this.enabled = enabled;
    				}
    				public String getDir() {
    					return dir;
    				}
    				public void setDir(String dir) {
    					this.dir = dir;
    				}
    				
    			}
        	}


    	}

    	/**
    	 * The two fallbacks may be null and are then skipped by discovery, but remote_issuers is
    	 * iterated without a null check.
    	 */
    	public static class TipConfig {
    		private IssuerConfig linked_issuer;
    		private RemoteIssuer fallback_issuer_unknown_token_issuer;
    		private RemoteIssuer fallback_issuer_unsupported_token_issuer;
    		private List<RemoteIssuer> remote_issuers;

			public IssuerConfig getLinked_issuer() {
				return linked_issuer;
			}
			public void setLinked_issuer(IssuerConfig linked_issuer) {
				this.linked_issuer = linked_issuer;
			}
			public RemoteIssuer getFallback_issuer_unknown_token_issuer() {
				return fallback_issuer_unknown_token_issuer;
			}
			public void setFallback_issuer_unknown_token_issuer(RemoteIssuer fallback_issuer_unknown_token_issuer) {
				this.fallback_issuer_unknown_token_issuer = fallback_issuer_unknown_token_issuer;
			}
			public RemoteIssuer getFallback_issuer_unsupported_token_issuer() {
				return fallback_issuer_unsupported_token_issuer;
			}
			public void setFallback_issuer_unsupported_token_issuer(RemoteIssuer fallback_issuer_unsupported_token_issuer) {
				this.fallback_issuer_unsupported_token_issuer = fallback_issuer_unsupported_token_issuer;
			}
			public List<RemoteIssuer> getRemote_issuers() {
				return remote_issuers;
			}
			public void setRemote_issuers(List<RemoteIssuer> remote_issuers) {
				this.remote_issuers = remote_issuers;
			}


            /**
             * Holds the linked issuer; unlike RemoteIssuer it has no client credentials, and its
             * native_introspection_endpoint is only ever set from the YAML or by a caller, never
             * by discovery.
             */
            public static class IssuerConfig {

                private String issuer_url;
                private String native_introspection_endpoint;

                public String getIssuer_url() {
                    return issuer_url;
                }

                public void setIssuer_url(String issuer_url) {
                    this.issuer_url = issuer_url;
                }

                public String getNative_introspection_endpoint() {
   					return native_introspection_endpoint;
   				}

   				public void setNative_introspection_endpoint(String native_introspection_endpoint) {
   					this.native_introspection_endpoint = native_introspection_endpoint;
   				}

            }

            public static class RemoteIssuer {
            	private String issuer_url;
            	/**
            	 * volatile because the discovery thread writes this field after construction while
            	 * other threads may already read it; it stays null until the YAML or discovery
            	 * supplies a value.
            	 */
            	private volatile String introspection_endpoint;
            	private String client_id;
            	private String client_secret;
            	private List<String> drop_claims;
            	private Map <String, String> claim_renaming;
            	private ClaimMapping claim_mapping;

				public String getIssuer_url() {
					return issuer_url;
				}
				public void setIssuer_url(String issuer_url) {
					this.issuer_url = issuer_url;
				}
				public String getIntrospection_endpoint() {
					return introspection_endpoint;
				}
				public void setIntrospection_endpoint(String introspection_endpoint) {
					this.introspection_endpoint = introspection_endpoint;
				}
				public String getClient_id() {
					return client_id;
				}
				public void setClient_id(String client_id) {
					this.client_id = client_id;
				}
				public String getClient_secret() {
					return client_secret;
				}
				public void setClient_secret(String client_secret) {
					this.client_secret = client_secret;
				}
				public List<String> getDrop_claims() {
					return drop_claims;
				}
				public void setDrop_claims(List<String> drop_claims) {
					this.drop_claims = drop_claims;
				}
				public Map<String, String> getClaim_renaming() {
					return claim_renaming;
				}
				public void setClaim_renaming(Map<String, String> claim_renaming) {
					this.claim_renaming = claim_renaming;
				}
				public ClaimMapping getClaim_mapping() {
					return claim_mapping;
				}
				public void setClaim_mapping(ClaimMapping claim_mapping) {
					this.claim_mapping = claim_mapping;
				}
				/**
				 * Both maps are two levels deep: an outer string key selects an inner map whose
				 * values are single strings in strings and lists of strings in string_arrays.
				 */
				public static class ClaimMapping{
					private Map<String, Map<String, String>> strings;
					private Map<String, Map<String, List<String>>> string_arrays;
					public Map<String, Map<String, String>> getStrings() {
						return strings;
					}
					public void setStrings(Map<String, Map<String, String>> strings) {
						this.strings = strings;
					}
					public Map<String, Map<String, List<String>>> getString_arrays() {
						return string_arrays;
					}
					public void setString_arrays(Map<String, Map<String, List<String>>> string_arrays) {
						this.string_arrays = string_arrays;
					}
				}
            }
    	}
    }

}
