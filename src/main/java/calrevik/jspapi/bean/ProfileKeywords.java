package calrevik.jspapi.bean;

/**
 * The keywords that rank the results of a relevance profile.
 */
public interface ProfileKeywords {
    public String[] getProfileKeywords();
}
