/*
 * Finds an issuer's token introspection endpoint through OpenID Connect discovery: one GET to the
 * issuer URL with /.well-known/openid-configuration appended, reading introspection_endpoint from
 * the JSON answer.
 */
package org.cytato.keycloak.protocol.oidc;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import com.fasterxml.jackson.databind.JsonNode;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.keycloak.util.JsonSerialization;

public class Utils {

    /**
     * Reads the issuer's OpenID Provider configuration and returns its 'introspection_endpoint',
     * or {@code null} when the configuration has none.
     * @param issuerUrl the issuer URL, as in the tokens' 'iss' claim
     */
    public static String getIntrospectionEndpoint(String issuerUrl) {
        String discoveryUrl = issuerUrl + "/.well-known/openid-configuration";
        try (CloseableHttpClient httpClient = HttpClients.createDefault();
                CloseableHttpResponse httpResponse = httpClient.execute(new HttpGet(discoveryUrl))) {
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // The body is read before the status check, so an error answer can be quoted in the
            // exception message.
            String body = EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
            // Any status outside 200 to 299, such as 404, throws IllegalStateException rather than
            // returning null.
            if(statusCode < 200 || statusCode >= 300)
                throw new IllegalStateException("Discovery at " + discoveryUrl + " answered [" + statusCode + "]: " + body);
            JsonNode endpoint = JsonSerialization.mapper.readTree(body).get("introspection_endpoint");
            // A configuration without the key gives null; a present key is returned as its text.
            return endpoint != null ? endpoint.asText() : null;
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the OpenID configuration at " + discoveryUrl, e);
        }
    }
}
