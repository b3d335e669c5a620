package org.cytato.keycloak.protocol.oidc.mappers;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jboss.logging.Logger;
import org.keycloak.models.ClientModel;
import org.keycloak.models.ClientSessionContext;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.ProtocolMapperModel;
import org.keycloak.models.RealmModel;
import org.keycloak.models.RoleModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.UserSessionModel;
import org.keycloak.protocol.oidc.mappers.AbstractOIDCProtocolMapper;
import org.keycloak.protocol.oidc.mappers.OIDCAccessTokenMapper;
import org.keycloak.protocol.oidc.mappers.OIDCAttributeMapperHelper;
import org.keycloak.protocol.oidc.mappers.OIDCIDTokenMapper;
import org.keycloak.protocol.oidc.mappers.TokenIntrospectionTokenMapper;
import org.keycloak.protocol.oidc.mappers.UserInfoTokenMapper;
import org.keycloak.provider.ProviderConfigProperty;
import org.keycloak.representations.IDToken;

/**
 * Mapper compatible with D4Science that maps roles of users's groups collecting them in a single claim.
 * 
 */
public class EOSCNodeGroupsAndRoleProtocolMapper extends AbstractOIDCProtocolMapper
		implements OIDCAccessTokenMapper, OIDCIDTokenMapper, UserInfoTokenMapper, TokenIntrospectionTokenMapper {

	private static final String URN_SEPARATOR = ":";
	private static final String URN_PREFIX = "urn";
	private static final String GROUP_MEMBERSHIP_LITERAL = "group";
	private static final String ROLE_LITERAL = "role";
	private static final String ROLE_SEPARATOR = "=";

	private static final Logger log = Logger.getLogger(EOSCNodeGroupsAndRoleProtocolMapper.class);

	private static final List<ProviderConfigProperty> CONFIG_PROPERTIES = new ArrayList<ProviderConfigProperty>();

	public static final String PROVIDER_ID = "d4science-eosc-groups-and-roles-mapper";

	private static final String URN_NAMESPACE_NAME = "urn.namespace";
	private static final String COMPATIBILITY_CLAIM_NAME = "add.compatibility.claim";

	private static final String DEFAULT_URN_NAMESPACE = "d4science";
	private static final String DEFAULT_TOKEN_CLAIM = "entitlements";

	private static final String COMPATIBILITY_TOKEN_CLAIM = "eduperson_entitlement";

	private static final ProtocolMapperModel COMPATIBILITY_MODEL;

	static {
		// URN namespace NID+DNS
		ProviderConfigProperty urn = new ProviderConfigProperty();
		urn.setRequired(Boolean.TRUE);
		urn.setName(URN_NAMESPACE_NAME);
		urn.setLabel("URN Namespace");
		urn.setHelpText("The namespace of the URN following the patter: <NID>:<DELEGATED-NAMESPACE>[:<SUBNAMESPACE>*]");
		urn.setDefaultValue(DEFAULT_URN_NAMESPACE);
		urn.setType(ProviderConfigProperty.STRING_TYPE);
		CONFIG_PROPERTIES.add(urn);

		OIDCAttributeMapperHelper.addTokenClaimNameConfig(CONFIG_PROPERTIES);
		CONFIG_PROPERTIES.forEach(conf -> {
			if (OIDCAttributeMapperHelper.TOKEN_CLAIM_NAME.equals(conf.getName())) {
				// The claim name is fixed to "entitlements" and cannot be edited in the admin
				// console.
				conf.setDefaultValue(DEFAULT_TOKEN_CLAIM);
				conf.setReadOnly(true);
			}
		});

		// optional flag to add the same values also to the old claim
		ProviderConfigProperty compatibility = new ProviderConfigProperty();
		compatibility.setName(COMPATIBILITY_CLAIM_NAME);
		compatibility.setLabel("Add also to compatibility flag: " + COMPATIBILITY_TOKEN_CLAIM);
		compatibility.setHelpText(
				"Add the same information also using the old claim name '" + COMPATIBILITY_TOKEN_CLAIM + "' for compatility");
		compatibility.setType(ProviderConfigProperty.BOOLEAN_TYPE);
		CONFIG_PROPERTIES.add(compatibility);

		ProviderConfigProperty multivaluedDefault = new ProviderConfigProperty();
		multivaluedDefault.setName("multivalued");
		multivaluedDefault.setLabel("multivalued.label");
		multivaluedDefault.setHelpText("multivalued.tooltip");
		multivaluedDefault.setType(ProviderConfigProperty.BOOLEAN_TYPE);
		multivaluedDefault.setDefaultValue("true");
		// Read-only true, so the main claim is always written as an array.
		multivaluedDefault.setReadOnly(true);
		CONFIG_PROPERTIES.add(multivaluedDefault);

		OIDCAttributeMapperHelper.addIncludeInTokensConfig(CONFIG_PROPERTIES, EOSCNodeGroupsAndRoleProtocolMapper.class);

		// fake protocol mapper model to be passed to
		// OIDCAttributeMapperHelper.mapClaim(...) method for the compatibility claim
		COMPATIBILITY_MODEL = OIDCAttributeMapperHelper.createClaimMapper(null, null, COMPATIBILITY_TOKEN_CLAIM,
				// type
				ProviderConfigProperty.STRING_TYPE, true, true, true, null);
		// Forces the compatibility claim to be emitted as a list like the main claim, even with a
		// single value.
		COMPATIBILITY_MODEL.getConfig().put("multivalued", "true");
	}

	@Override
	public String getDisplayCategory() {
		return "Token mapper";
	}

	@Override
	public String getDisplayType() {
		return "D4Science Groups and Roles mapper for EOSC Federation - AARC-G069";
	}

	@Override
	public String getId() {
		return PROVIDER_ID;
	}

	@Override
	public String getHelpText() {
		return "Maps D4Science groups and relative roles as EOSC URNs - AARC-G069";
	}

	@Override
	public List<ProviderConfigProperty> getConfigProperties() {
		return CONFIG_PROPERTIES;
	}

	@Override
	protected void setClaim(IDToken token, ProtocolMapperModel mappingModel, UserSessionModel userSession,
			KeycloakSession keycloakSession, ClientSessionContext clientSessionCtx) {

		// User session provides authenticated user
		if (userSession == null) {
			log.debug("User session is null, cannot aplly roles evaluation");
			return;
		}

		// current selected client
		String clientId = clientSessionCtx.getClientSession().getClient().getClientId();
		log.tracef("Current clientId is: %s", clientId);

		String urnNamespace = mappingModel.getConfig().get(URN_NAMESPACE_NAME);
		// A null or empty namespace setting produces no claim, only a warning.
		if (urnNamespace != null && !"".equals(urnNamespace)) {

			// Parsing of urn namespaces might a set for multiple environment
			Map<String, String> urnNamespaceMap = parseUrnNamespace(urnNamespace);

			// Finding namespace for current client or using the default one
			final String namespaceToUse = urnNamespaceMap.containsKey(clientId) ? urnNamespaceMap.get(clientId) :
												urnNamespaceMap.get("");
			if(namespaceToUse == null || "".equals(namespaceToUse)) {
				log.warnf("URN namespace is not configured for the client '%s' or default is not set, cannot continue", clientId);
				return;
			}
			log.debugf("URN namespace to use is: %s", namespaceToUse);

			UserModel user = userSession.getUser();

			// Identify all context clients (the combination of both user roles and user's
			// group roles)
			RealmModel realm = userSession.getRealm();
			Set<RoleModel> allRoles = new HashSet<RoleModel>();

			// Collections of all user's client roles
			collectUserClientRoles(user, realm, allRoles);
			// Collection of all group's client roles
			user.getGroupsStream().forEach(group -> collectGroupClientRolesRecursive(group, realm, allRoles));

			// A set, so a role reached both directly and through groups yields a single
			// entitlement.
			Set<String> values = new HashSet<>();
			// for each collected role produce the URN entitlement
			allRoles.forEach(roleMapping -> {

				String roleName = roleMapping.getName();

				log.tracef("Evaluating client role: %s", roleName);
				// only client roles are evaluated
				if (roleMapping.isClientRole()) {

					// The container of a client role is its client, so the cast holds for every
					// role passing isClientRole().
					ClientModel client = (ClientModel) roleMapping.getContainer();
					// just a guard, we never know
					if (client == null) {
						log.debug("Client is null, skipping it");
						return;
					}
					log.tracef("Evaluating client  %s", client.getClientId());
					// Consider only context roles
					if (isContext(client)) {
						
						String resultingEntitlement = toURN(namespaceToUse, computeContextGroupsHierarchy(client), roleName);
						log.tracef("Adding resulting group's role entitlement: %s", resultingEntitlement);
						values.add(resultingEntitlement);
					} else {
						log.tracef("Skipping evaluation of a non contxt role: %s", roleMapping.getName());
					}
				} else {
					// not a client role
					log.tracef("Skipping evaluation of a realm role: %s", roleName);
				}

			});

			// When the set is empty, no claim is written at all.
			if (!values.isEmpty()) {
				if(log.isDebugEnabled()){
					log.debugf("Adding groups and roles to claim '%s'. Values are: %s", mappingModel.getConfig().get(OIDCAttributeMapperHelper.TOKEN_CLAIM_NAME), values);
				}
				OIDCAttributeMapperHelper.mapClaim(token, mappingModel, values);
				// parseBoolean of a missing value is false, so the compatibility claim is added
				// only when the flag is explicitly "true".
				if (Boolean
						.parseBoolean(mappingModel.getConfig().get(COMPATIBILITY_CLAIM_NAME))) {
					log.debugf("Adding them also to retro-compatibility claim '%s'", COMPATIBILITY_TOKEN_CLAIM);
					OIDCAttributeMapperHelper.mapClaim(token, COMPATIBILITY_MODEL, values);
				}
			} else {
				log.debug(
						"Resulting groups and roles list is empty, claim(s) will be not added to the token since it will be dropped out when empty");
			}

		} else {
			log.warn("URN namespace is not configured, cannot continue");
		}

	}

	/**
	 * Parse the urn namespace setting, that contains one or more space separated urn namespaces,
	 * optionally prefixed by a client id and '='
	 * @param urnNamespace the string coming from the protocol mapper configuration
	 * @return a map with as key a client id and as value a namespace, the default
	 *     namespace has as key the empty string ''
	 */
	public static Map<String, String> parseUrnNamespace(String urnNamespace){
		// Final result will be client namespace by clients
		Map<String, String> urnNamespaceMap = new HashMap<>();

		if(urnNamespace.contains(" ") || urnNamespace.contains(ROLE_SEPARATOR)){
			log.trace("Namespace setting contains multiple settings or a client's one");
			String[] urnNamespaceArray = urnNamespace.split(" +");
			log.tracef("Configured namespaces are: %d", urnNamespaceArray.length);
			for(String clientAndNamespace: urnNamespaceArray){
				if(clientAndNamespace.contains(ROLE_SEPARATOR)){
					String[] clientAndNamespaceTokens = clientAndNamespace.split(ROLE_SEPARATOR);
					// one namespace is associated to a client id
					urnNamespaceMap.put(clientAndNamespaceTokens[0], clientAndNamespaceTokens[1]);
				} else {
					// default namespace with empty client id
					if(urnNamespaceMap.containsKey("")){
						log.warnf("Default URN namespace has been configured more than once, existing value: %s, new value: %s", 
							urnNamespaceMap.get(""), clientAndNamespace);
					}
					// An entry without '=' is the default, stored under the empty key. When it
					// appears more than once, the last one wins.
					urnNamespaceMap.put("", clientAndNamespace);
				}
			}
		} else {
			log.tracef("Namespace setting contains only one setting: %s", urnNamespace);
			// with default empty client id
			urnNamespaceMap.put("", urnNamespace);
		}
		if(log.isTraceEnabled()){
			log.tracef("Resulting URN namespaces map is: %s", urnNamespaceMap);
		}
		return urnNamespaceMap;
	}

	/*
	 * Collects the user's client roles, expanding composite roles
	 */
	private void collectUserClientRoles(UserModel user, RealmModel realm, Set<RoleModel> accumulator) {

		realm.getClientsStream()
			.flatMap(client-> user.getClientRoleMappingsStream(client))
			.forEach(role->expandComposites(role, accumulator));
	}

	/*
	 * Collects the group's client roles, expanding composite roles, and then
	 * the ones of its parent groups
	 */
	private void collectGroupClientRolesRecursive(GroupModel group,
		RealmModel realm,
		Set<RoleModel> accumulator) {			

		realm.getClientsStream()
		    .flatMap(client -> group.getClientRoleMappingsStream(client))
		    .forEach(role -> expandComposites(role, accumulator));

		// Roles mapped to ancestor groups count for the user too, so the walk goes up to the root
		// group.
		GroupModel parent = group.getParent();
		if (parent != null) {
			collectGroupClientRolesRecursive(parent, realm, accumulator);
		}
	}

	private void expandComposites(RoleModel role, Set<RoleModel> accumulator) {
		// visited-guard, already committed this composite an its composites
		if (!accumulator.add(role)) {
			return;
		}

		if (role.isComposite()) {
			// Only client-role children are followed, so realm roles nested inside composites
			// never reach the accumulator.
			role.getCompositesStream()
					.filter(RoleModel::isClientRole)
			        .forEach(child -> expandComposites(child, accumulator));
		}
	}

	public static boolean isContext(ClientModel client){
		// Context clients are recognized only by a client id starting with a slash, either raw or
		// percent-encoded.
		return client.getClientId().startsWith("%2F") || client.getClientId().startsWith("/");
	}

	public static String percentEncode(String string) {
		// URLEncoder encodes a space as '+'. A literal '+' in the input is already "%2B" at this
		// point, so the replace only changes spaces, e.g. "Pre Prod" -> "Pre%20Prod".
		return URLEncoder.encode(string, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/**
	 * Convert context names in percent encoded group tokens
	 * 
	 * @param client the context client
	 * @return the percent encoded context tokens joined with ':'
	 */
	public static String computeContextGroupsHierarchy(ClientModel client) {
		// %2Fd4science -> /d4science
		// %2Fd4science%2FPreProduction -> /d4science/PreProduction
		String context = client.getClientId();
		if (context.startsWith("%2F")) {
			// decode is needed
			context = URLDecoder.decode(context, StandardCharsets.UTF_8);
		}

		// coming from %2F it should be/d4science/PreProduction
		String[] contextTokens = context.split("/");

		// Example: "%2Fd4science%2FPreProduction" decodes to "/d4science/PreProduction", splits
		// into ["", "d4science", "PreProduction"], and the blank is dropped. Re-encoding each
		// token turns a ':' inside a name into "%3A", so it cannot be confused with the hierarchy
		// separator.
		contextTokens = Arrays.stream(contextTokens)
				// some empty token might occur due to a '/' in first position
				.filter(s -> s != null && !s.isBlank()).map(s -> {
					// result is a token percent encoded, but not "double percent encoded" when
					// generated via URLEncoder.encode(...) java method
					return percentEncode(s);
				}).toArray(String[]::new);

		// d4science:PreProduction
		String groupsHierarchy = String.join(URN_SEPARATOR, contextTokens);
		log.tracef("Context %s transformed as %s", context, groupsHierarchy);
		return groupsHierarchy;
	}

	/**
	 * 
	 * @param urnNamespace          the urn namespace, NID+DNS, and optionally
	 *                              sub-namespace tokens
	 * @param groupsHierarchy:      the encoded group with the groups separator ":"
	 * @param roleName              the role that must follow the groups encoded
	 *                              with '=' character
	 * @return the URN representing the role with respect to the group, ready for
	 *         the entitlement claim
	 */
	public static String toURN(String urnNamespace, String groupsHierarchy, String roleName) {
		// "urn:d4science:group:d4science:PreProduction:role=Viewer"
		return String.join(URN_SEPARATOR,
				URN_PREFIX, // urn
			// clieanup as end if its namespace ends with :
			// d4science: -> d4science
				urnNamespace.endsWith(URN_SEPARATOR) 
					? urnNamespace.substring(0, urnNamespace.length() - URN_SEPARATOR.length()) 
					: urnNamespace,
				GROUP_MEMBERSHIP_LITERAL, // group
				groupsHierarchy, // encoded and slashed replaced by colom
				ROLE_LITERAL // role
		) + ROLE_SEPARATOR // =
				+ percentEncode(roleName);
	}

}
