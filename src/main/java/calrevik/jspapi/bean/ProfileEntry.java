package calrevik.jspapi.bean;

import java.io.Serializable;

import calrevik.data.Result;

/**
 * An example of the relevance profile: a result that the user marked as
 * relevant (positive) or not relevant (negative) for a type of profile.
 */
public class ProfileEntry implements Serializable {
    private String type;

    private boolean positive;

    private Result result;


    public ProfileEntry(String type, boolean positive, Result result) {
        this.type = type;
        this.positive = positive;
        this.result = result;
    }


    public String getType() {
        return type;
    }


    public boolean isPositive() {
        return positive;
    }


    public Result getResult() {
        return result;
    }
}
