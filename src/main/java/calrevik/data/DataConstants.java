package calrevik.data;

/**
 * Names shared by the server and its clients.
 */
public class DataConstants
{
    /** Name of the root domain of the hierarchy */
    public static final String ROOT_DOMAIN_NAME = "Root";
    /** Name of the default domain of the queries */
    public static final String DEFAULT_DOMAIN_NAME = "Default";
    /** Name of a domain built from a selection of domains */
    public static final String DEFAULT_CUSTOM_DOMAIN_NAME = "Custom";
    /** Description of a domain that has none */
    public static final String DOMAIN_DEFAULT_DESCR = "";

    /** Attribute holding the full text of the documents */
    public static final String FULLTEXT_ATTR_NAME = "Text";
    public static final String SCORE_ATTRIBUTE_LABEL = "score";
    public static final String DATE_ATTRIBUTE_LABEL = "date";
    public static final String SOURCE_ATTRIBUTE_LABEL = "source";
    public static final String URL_ATTRIBUTE_LABEL = "url";
    /** Prefix of the names of the internal attributes, not displayed */
    public static final String HIDDEN_ATTRIBUTE_PREFIX = "_";

    /** Operator labels (see DataUtility.getOpName) */
    public static final String NONE_CONSTRAINT_LABEL = "NONE";
    public static final String CONTAINS_CONSTRAINT_LABEL = "CONTAINS";
    public static final String EQUALS_TO_CONSTRAINT_LABEL = "EQUALS";
    public static final String AFTER_CONSTRAINT_LABEL = "AFTER";
    public static final String BEFORE_CONSTRAINT_LABEL = "BEFORE";
}
