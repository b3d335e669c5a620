/*
 * Answers Keycloak token introspection requests by routing each token on its issuer claim. When
 * the YAML configuration has loaded, introspect reads the token's 'iss' claim and passes tokens
 * from this realm's own issuer to the inherited Keycloak introspection. All other tokens go to
 * performRemoteNodeIntrospection. That method asks the nested Configuration for a matching remote
 * issuer entry and POSTs the token to that entry's introspection endpoint with HTTP Basic client
 * credentials. For active tokens whose entry defines rules, it applies dropClaims, then
 * renameClaims, then mapClaims to the JSON before returning it. The factory builds one
 * Configuration and shares it with every provider it creates, and the code here only reads it.
 */
package org.cytato.keycloak.protocol.oidc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.cytato.keycloak.protocol.oidc.tip.TIPConfiguration;
import org.cytato.keycloak.protocol.oidc.tip.TIPConfiguration.Config.TipConfig.RemoteIssuer;
import org.cytato.keycloak.protocol.oidc.tip.TIPConfiguration.Config.TipConfig.RemoteIssuer.ClaimMapping;
import org.cytato.keycloak.protocol.oidc.tip.TIPConfigurationException;
import org.jboss.logging.Logger;
import org.keycloak.Config.Scope;
import org.keycloak.events.Details;
import org.keycloak.events.Errors;
import org.keycloak.events.EventBuilder;
import org.keycloak.jose.jws.JWSInput;
import org.keycloak.jose.jws.JWSInputException;
import org.keycloak.models.KeycloakSession;
import org.keycloak.protocol.oidc.AccessTokenIntrospectionProvider;
import org.keycloak.protocol.oidc.TokenIntrospectionProvider;
import org.keycloak.representations.AccessToken;
import org.keycloak.services.Urls;
import org.keycloak.util.BasicAuthHelper;
import org.keycloak.util.JsonSerialization;

/**
 * A provider is created for each session. The type parameter is only passed to the Keycloak
 * superclass, because the issuer lookup always parses the token as a plain AccessToken.
 */
public class EOSCNodeAccessTokenIntrospectionProvider<T extends AccessToken> extends AccessTokenIntrospectionProvider<T> implements TokenIntrospectionProvider {

    /**
     * Read timeout for the remote call in milliseconds: 10000 ms, or 10 seconds, of waiting for
     * data on the socket.
     */
    private static final int SOCKET_TIMEOUT = 10000;
    /**
     * Time allowed to open the TCP connection to the remote endpoint: 5000 ms, or 5 seconds.
     */
    private static final int CONNECTION_TIMEOUT = 5000;

    private static final Logger logger = Logger.getLogger(EOSCNodeAccessTokenIntrospectionProvider.class);

    /**
     * This realm's issuer URL, matched against the token's 'iss' by exact string equality, so any
     * textual difference such as a trailing slash sends the token to remote introspection.
     */
    protected final String serverIssuer;

    /**
     * Configuration owned by the factory. It may be unconfigured, in which case every call falls
     * through to the superclass.
     */
    protected final Configuration eoscNodeConfiguration;

    /**
     * The session context must supply both a realm and a request URI, because the issuer is built
     * from them before anything else runs.
     */
    public EOSCNodeAccessTokenIntrospectionProvider(KeycloakSession session, Configuration eoscNodeConfiguration) {
        super(session);
        // The issuer is computed for each instance, from its session's base URI and realm name.
        serverIssuer = Urls.realmIssuer(session.getContext().getUri().getBaseUri(), session.getContext().getRealm().getName());
        logger.debugf("Keycloak server instance 'issuer' is: %s", serverIssuer);
        this.eoscNodeConfiguration = eoscNodeConfiguration;
    }

    @Override
    public void close() {
        super.close();
    }

    /**
     * <p>
     * In case the {@link EOSCNodeAccessTokenIntrospectionProvider} has not been configured (hence, the {@link Configuration#isConfigured()} is {@code false}) the introspection is delegated to the {@link AccessTokenIntrospectionProvider} super class.
     * </p>
     * <p>
     * When instead the provider is properly configured, this method takes care of obtaining the access token from the provided string in order to extract the 'issuer' claim, then:
     * <ul>
     *  <li>If the token issuer is the same of the Keycloak server, the introspection is performed by the super class,</li>
     *  <li>Otherwise, if a remote issuer (or a fallback one) with an 'introspection_endpoint' is configured for the 'issuer' value, the introspection is performed by calling that endpoint,</li>
     *  <li>finally, if no such endpoint is known, {@code {"active": false}} is returned</li>
     * </ul>
     * </p>
     * @param accessTokenString A String representing an access token
     */
    @Override
    public Response introspect(String accessTokenString, EventBuilder eventBuilder) {
        // With no YAML loaded, the provider behaves like the stock access-token introspection for
        // every token, including tokens from foreign issuers.
        if(!eoscNodeConfiguration.isConfigured()) {
            logger.trace("Provider is not configured, continue with default introspection");
            return super.introspect(accessTokenString, eventBuilder);
        }
        if(logger.isTraceEnabled())
            logger.trace("Getting the issuer from the access token");
        // If the string is not a parseable JWS, this throws a RuntimeException after recording a
        // failed event, so neither branch below runs.
        String tokenIssuer = getAccessTokenIssuer(accessTokenString, eventBuilder);
        logger.tracef("Access token issued by: %s", tokenIssuer);
        // serverIssuer is set in the constructor, so equals works even when tokenIssuer is null. A
        // null issuer takes the remote branch, where findRemoteIssuer picks the unsupported-issuer
        // fallback.
        if(serverIssuer.equals(tokenIssuer)) {
            logger.debug("Token is issued by this server, continue introspection with superclass' method");
            return super.introspect(accessTokenString, eventBuilder);
        } else {
            logger.debug("Token is NOT issued by this server, continue introspection on remote node/MyAccess");
            return performRemoteNodeIntrospection(tokenIssuer, accessTokenString, eventBuilder);
        }
    }

    /**
     * Deserializing the access token and getting the 'issuer' claim.
     * @param accessTokenString
     * @param eventBuilder
     * @return The access token 'issuer' string.
     */
    protected String getAccessTokenIssuer(String accessTokenString, EventBuilder eventBuilder) {
        try {
            logger.debug("Deserializing the recevide access token and getting issuer");
            // Only decodes the JWS payload into an AccessToken to read 'iss'. No signature or
            // expiry check is done in this method.
            return new JWSInput(accessTokenString).readJsonContent(AccessToken.class).getIssuer();
        } catch (JWSInputException e) {
            logger.debug("Can't deserialize access token from string", e);
            // The event is closed as an error before rethrowing, so the failure is recorded even
            // though the caller only sees an unchecked exception.
            eventBuilder.detail(Details.REASON, "Can't deserialize access token from string. Reason: "+e.getMessage());
            eventBuilder.error(Errors.TOKEN_INTROSPECTION_FAILED);
            throw new RuntimeException("Error parsing access token string to get the issuer", e);
        }
    }

    /**
     * <p>
     * According to the configuration triggers the token introspection on the configured remote MyAccess server.
     * In case of error an exception is thrown.
     * </p>
     * <p>
     * Otherwise the introspection response object is returned to the client preserving the REST interface.
     * It is also manipulated before returning it, according to the remote issuer configuration.
     * </p>
     * @param accessTokenString A String representing an access token
     */
    protected Response performRemoteNodeIntrospection(String issuerURL, String accessTokenString, EventBuilder eventBuilder) {
        // Resolution goes first to an exact issuer_url match, then to the unknown-issuer fallback.
        // A null issuer resolves to the unsupported-issuer fallback, and an unconfigured provider
        // resolves to null.
        RemoteIssuer remoteIssuer = eoscNodeConfiguration.findRemoteIssuer(issuerURL);
        // A missing entry, or one without an endpoint, is not treated as an error: the client gets
        // HTTP 200 with an inactive-token body, and no event outcome is recorded on this path.
        if(remoteIssuer == null || remoteIssuer.getIntrospection_endpoint() == null) {
            logger.warnf("Cannot perform remote node introspection since the endpoint URL is unknown for issuer: %s", issuerURL);
            return Response.ok(Configuration.DEFAULT_RESPONSE_ON_UNKNOWN_ISSUER_ENDPOINT).type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        String introspectionEndpointURL = remoteIssuer.getIntrospection_endpoint();
        logger.debugf("Remote endpoint introspection URL is: %s", introspectionEndpointURL);

        logger.trace("Creating and perfom POST with the HTTP client");
        // A new client is created per call, and try-with-resources closes it and its connections
        // whether the request returns or throws.
        try(CloseableHttpClient httpClient = HttpClients.createDefault()) {
            if(logger.isTraceEnabled())
                logger.trace("Starting HTTP POST creation");
            HttpPost httpPost = new HttpPost(introspectionEndpointURL);
            if(logger.isTraceEnabled())
                logger.trace("Setting the Authorization header");
            // The remote issuer entry's client_id and client_secret authenticate this server to
            // the remote endpoint as an HTTP Basic Authorization header.
            httpPost.setHeader(HttpHeaders.AUTHORIZATION, BasicAuthHelper.createHeader(remoteIssuer.getClient_id(), remoteIssuer.getClient_secret()));
            List<NameValuePair> form = new ArrayList<>();
            // The token is sent as the single form parameter 'token', URL-encoded as UTF-8.
            form.add(new BasicNameValuePair("token", accessTokenString));
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(form, StandardCharsets.UTF_8);
            httpPost.setEntity(entity);

            if(logger.isTraceEnabled()) {
                logger.tracef("Setting connection timeout to %d millis", CONNECTION_TIMEOUT);
                logger.tracef("Setting socket timeout to %d millis", SOCKET_TIMEOUT);
            }
            // Both limits apply to this request only: 5 s to connect, and up to 10 s for each wait
            // on a read.
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(CONNECTION_TIMEOUT)
                    .setSocketTimeout(SOCKET_TIMEOUT)
                    .build();

            httpPost.setConfig(requestConfig);

            logger.debug("Performing the request...");
            // The inner try closes the response, releasing its connection before the client itself
            // is closed.
            try(CloseableHttpResponse httpResponse = httpClient.execute(httpPost)) {
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                logger.debugf("Resulting status code is %d", statusCode);

                if(logger.isTraceEnabled())
                    logger.trace("Getting the response entity");
                HttpEntity responseEntity = httpResponse.getEntity();

                if(logger.isTraceEnabled())
                    logger.trace("Reading the response body");
                // A response without an entity becomes an empty string, so the error log and event
                // detail below always get a non-null text.
                String responseBodyString = responseEntity!=null ? EntityUtils.toString(responseEntity, StandardCharsets.UTF_8) : "";
                // Any status outside 200 to 299, for example 401 for bad client credentials,
                // records a failed event with the remote body as the reason and throws. The outer
                // catch does not intercept this, because a RuntimeException is not an IOException.
                if(statusCode < 200 || statusCode >= 300) {
                    logger.errorf("MyAccess server response is not OK [%d]: %s", statusCode, responseBodyString);
                    eventBuilder.detail(Details.REASON, responseBodyString);
                    eventBuilder.error(Errors.TOKEN_INTROSPECTION_FAILED);
                    throw new RuntimeException("Error calling MyAccess for token introspection");
                }

                if(logger.isTraceEnabled())
                    logger.trace("Deserializing JSON as object node");
                // Parsed into a mutable ObjectNode so claims can be edited in place. The body is
                // expected to be a top-level JSON object.
                ObjectNode responseObjectNode = (ObjectNode) JsonSerialization.mapper.readTree(responseBodyString);

                byte[] responseBytes = null;
                // Edits run only for active tokens, and only when the entry has at least one
                // non-empty drop, rename or mapping rule. Otherwise the remote body is returned as
                // received.
                if(responseObjectNode.get("active").asBoolean() && eoscNodeConfiguration.tokenShouldBeManipulated(remoteIssuer)) {
                    logger.debug("Token is active and should be manipulated before returning it");
                    // The order matters: renaming sees only claims that survived dropping, and
                    // mapping keys must use the names as they are after renaming.
                    dropClaims(remoteIssuer, responseObjectNode);
                    renameClaims(remoteIssuer, responseObjectNode);
                    mapClaims(remoteIssuer, responseObjectNode);
                    if(logger.isTraceEnabled())
                        logger.tracef("Resulting response JSON string is: %s", JsonSerialization.writeValueAsPrettyString(responseObjectNode));
                    if(logger.isTraceEnabled())
                        logger.tracef("Serializing response JSON object node as byte[]");
                    // Re-serializes the edited tree with Keycloak's shared Jackson mapper, so the
                    // client receives the modified claims.
                    responseBytes = JsonSerialization.writeValueAsBytes(responseObjectNode);
                } else {
                    responseBytes = responseBodyString.getBytes();
                }

                // The event is marked successful whenever the remote call returned 2xx, whether
                // the token turned out active or not.
                eventBuilder.success();
                if(logger.isTraceEnabled())
                    logger.tracef("Returning OK reponse, streaming back the remote introspection response JSON");
                // Responds with HTTP 200 and either the edited JSON or the remote body as
                // received.
                return Response.ok(responseBytes).type(MediaType.APPLICATION_JSON_TYPE).build();
            }
        } catch(IOException e) {
            // Connection failures, timeouts, body read errors and JSON parse errors all arrive as
            // IOException. Each is logged, recorded as a failed event and rethrown unchecked.
            logger.error("An errord occurred performing the token introspection on MyAccess", e);
            eventBuilder.detail(Details.REASON, e.getMessage());
            eventBuilder.error(Errors.TOKEN_INTROSPECTION_FAILED);
            throw new RuntimeException("Error performing the token introspection on MyAccess", e);
        }
    }

    /**
     * Removes each listed top-level claim. Names absent from the response are skipped, so unknown
     * or repeated entries have no effect. Example: drop_claims ["sid"] turns
     * {"active":true,"sid":"x"} into {"active":true}.
     */
    private void dropClaims(RemoteIssuer remoteIssuer, ObjectNode introspectionResponse) {
        List<String> dropClaims = remoteIssuer.getDrop_claims();
        if(dropClaims != null && !dropClaims.isEmpty()) {
            logger.debug("Performing the claim dropping...");
            for(String claimName : dropClaims) {
                if(introspectionResponse.has(claimName)) {
                    if(logger.isTraceEnabled())
                        logger.tracef("Dropping '%s' claim", claimName);
                    introspectionResponse.remove(claimName);
                } else {
                    if(logger.isTraceEnabled())
                        logger.tracef("Claim not found in token: %s", claimName);
                }
            }
        } else {
            logger.debug("Drop claims is not configured");
        }
    }

    /**
     * Moves each claim's value to its configured new name and deletes the old key. Entries run in
     * the map's iteration order, so chained renamings such as a to b and b to c depend on that
     * order. Example: preferred_username renamed to username turns {"preferred_username":"u"} into
     * {"username":"u"}.
     */
    protected void renameClaims(RemoteIssuer remoteIssuer, ObjectNode introspectionResponse) {
        Map<String, String> claimRenamings = remoteIssuer.getClaim_renaming();
        if(claimRenamings != null && !claimRenamings.isEmpty()) {
            logger.debug("Performing the claim renaming...");
            for(String originalClaimName : claimRenamings.keySet()) {
                String newClaimName = claimRenamings.get(originalClaimName);
                if(introspectionResponse.has(originalClaimName)) {
                    if(logger.isTraceEnabled())
                        logger.tracef("Renaming the '%s' claim to '%s'", originalClaimName, newClaimName);
                    // The value is set under the new name before the old key is removed, so it is
                    // never lost. ObjectNode.set replaces any claim that already had the new name.
                    introspectionResponse.set(newClaimName, introspectionResponse.get(originalClaimName));
                    introspectionResponse.remove(originalClaimName);
                } else {
                    if(logger.isTraceEnabled())
                        logger.tracef("Claim not found in token: %s", originalClaimName);
                }
            }
        } else {
            logger.debug("Claim renaming is not configured");
        }
    }


    /**
     * Rewrites claim values through lookup tables. 'strings' maps a textual claim to a single
     * replacement value. 'string_arrays' maps each array element to a list of replacements, so one
     * value can expand to several values or to none. Values without a table entry are kept
     * unchanged.
     */
    protected void mapClaims(RemoteIssuer remoteIssuer, ObjectNode introspectionResponse) {
        ClaimMapping claimMapping = remoteIssuer.getClaim_mapping();
        if(claimMapping != null) {
            Map<String, Map<String, String>> stringMapping = claimMapping.getStrings();
            if(stringMapping != null && !stringMapping.isEmpty()) {
                logger.debug("Performing the string claim mapping...");
                for(String claimName : stringMapping.keySet()) {
                    if(introspectionResponse.has(claimName)) {
                        logger.debugf("Mapping '%s' claim values...", claimName);
                        JsonNode claimNode = introspectionResponse.get(claimName);
                        // Only JSON strings are mapped. A number, object or array under the same
                        // name is logged and left as it is.
                        if(claimNode.isTextual()) {
                            String claimValue = claimNode.asText();
                            if(stringMapping.get(claimName).containsKey(claimValue)) {
                                String newValue = stringMapping.get(claimName).get(claimValue);
                                logger.tracef("Mapping '%s' to '%s'", claimValue, newValue);
                                // Example: the table {"acr": {"low": "basic"}} turns "acr":"low"
                                // into "acr":"basic", while an unmapped value such as "high"
                                // stays.
                                introspectionResponse.set(claimName, introspectionResponse.textNode(newValue));
                            }
                        } else {
                            logger.debug("Claim node is not a textual node");
                        }
                    } else {
                        if(logger.isTraceEnabled())
                            logger.tracef("Claim not found in token: %s", claimName);
                    }
                }
            }

            Map<String, Map<String, List<String>>> stringArraysMapping = claimMapping.getString_arrays();
            if(stringArraysMapping != null && !stringArraysMapping.isEmpty()) {
                logger.debug("Performing the string arrays claim mapping...");
                for(String claimName : stringArraysMapping.keySet()) {
                    if(introspectionResponse.has(claimName)) {
                        logger.debugf("Mapping '%s' claim array values...", claimName);
                        JsonNode claimNode = introspectionResponse.get(claimName);
                        // The claim counts as a string array by checking only its first element,
                        // and an empty array is left unchanged.
                        if (claimNode.isArray() && claimNode.size() > 0 && claimNode.get(0).isTextual()) {
                            // A new array is built instead of editing in place, because one input
                            // value can yield zero or several outputs. Example: ["a","b"] with a
                            // mapped to ["x","y"] gives ["x","y","b"], and a mapped to [] gives
                            // ["b"], keeping the original order.
                            ArrayNode newClaimArrayNode = introspectionResponse.arrayNode();
                            for (int i = 0; i < claimNode.size(); i++) {
                                TextNode claimValueAtI = (TextNode) claimNode.get(i);
                                String claimValue = claimNode.get(i).asText();
                                if (stringArraysMapping.get(claimName).containsKey(claimValue)) {
                                    List<String> newValues = stringArraysMapping.get(claimName).get(claimValue);
                                    logger.tracef("Mapping '%s' to '%s'", claimValue, newValues);
                                    for(String newValue : newValues) {
                                        newClaimArrayNode.add(introspectionResponse.textNode(newValue));
                                    }
                                } else {
                                    if(logger.isTraceEnabled())
                                        logger.tracef("Calim value not found in array: %s", claimValue);
                                    newClaimArrayNode.add(claimValueAtI);
                                }
                            }
                            // Replaces the whole claim with the rebuilt array.
                            introspectionResponse.set(claimName, newClaimArrayNode);
                        } else {
                            logger.debug("Claim node is not an array of strings or is empty");
                        }
                    } else {
                        if(logger.isTraceEnabled())
                            logger.tracef("Claim not found in token: %s", claimName);
                    }
                }
            }
        } else {
            logger.debug("Claim mapping is not set");
        }
    }

    //--- Configuration sub- class --------------------------------------------------------------------------------

    public static class Configuration {

        /**
         * Fixed JSON body sent with HTTP 200 when no remote endpoint is known, so clients see an
         * inactive token instead of an error.
         */
        public static final byte[] DEFAULT_RESPONSE_ON_UNKNOWN_ISSUER_ENDPOINT = "{\"active\": false}".getBytes();

        /**
         * Stays null when no file path was given or loading failed. isConfigured and
         * findRemoteIssuer both test for this null.
         */
        private TIPConfiguration tipConfiguration = null;

        /**
         * A load failure is only logged as a warning and not rethrown, so startup continues and
         * the provider falls back to default introspection.
         */
        public Configuration(Scope config) {
            // The path is read from this provider's Keycloak SPI config scope under the key
            // 'yaml-config-file'.
            String yamlConfigFile = config.get("yaml-config-file");
            if(yamlConfigFile!=null) {
                try {
                    tipConfiguration = TIPConfiguration.loadFromYAML(yamlConfigFile);
                } catch (TIPConfigurationException e) {
                    logger.warn("Cannot load TIP config file from: "+yamlConfigFile, e);
                }
            } else {
                logger.info("YAML file configuration not provided");
            }
        }

        public boolean isConfigured() {
            return tipConfiguration!=null;
        }

        /**
         * An issuer_url match is an exact string comparison, and with duplicate entries the first
         * in the list wins. With no remote_issuers list, any non-null issuer gets the
         * unknown-issuer fallback. Any result may be null, which the caller treats as having no
         * endpoint.
         */
        public RemoteIssuer findRemoteIssuer(String issuerURL) {
            if(tipConfiguration != null) {
                if(issuerURL != null) {
                    return tipConfiguration.getTip().getRemote_issuers() != null ? tipConfiguration.getTip().getRemote_issuers().stream()
                            .filter(remoteIssuer -> issuerURL.equals(remoteIssuer.getIssuer_url())).findFirst()
                            .orElse(tipConfiguration.getTip().getFallback_issuer_unknown_token_issuer())
                            : tipConfiguration.getTip().getFallback_issuer_unknown_token_issuer();
                } else {
                    return tipConfiguration.getTip().getFallback_issuer_unsupported_token_issuer();
                }
            } else {
                return null;
            }
        }

        /**
         * True when any of the four rule sets is both non-null and non-empty. An entry whose lists
         * and maps are all empty skips the edits and re-serialization.
         */
        public boolean tokenShouldBeManipulated(RemoteIssuer remoteIssuer) {
            return ((remoteIssuer.getDrop_claims() != null && !remoteIssuer.getDrop_claims().isEmpty())
                    || (remoteIssuer.getClaim_renaming() != null && !remoteIssuer.getClaim_renaming().isEmpty())
                    || (remoteIssuer.getClaim_mapping() != null && remoteIssuer.getClaim_mapping().getStrings() != null && !remoteIssuer.getClaim_mapping().getStrings().isEmpty())
                    || (remoteIssuer.getClaim_mapping() != null && remoteIssuer.getClaim_mapping().getString_arrays() != null && !remoteIssuer.getClaim_mapping().getString_arrays().isEmpty()));
        }
    }
}
