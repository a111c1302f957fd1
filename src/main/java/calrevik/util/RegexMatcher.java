/*
 * Compiles one pattern and reports every match in a string to a callback: the whole match when the
 * pattern has no groups, otherwise each group in order. setPattern must come before forEachMatch.
 */
package calrevik.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class RegexMatcher {

  private Pattern pattern = null;

  public void setPattern(String pattern) throws PatternException {
    try {
      this.pattern = Pattern.compile(pattern);
    } catch (PatternSyntaxException pse) {
      throw new PatternException(pattern, pse.getMessage());
    }
  }

  public void forEachMatch(String source, MatchCallback callback) {

    Matcher matcher = pattern.matcher(source);
    int grp = 0, nbr;
    while (matcher.find()) {
      nbr = matcher.groupCount();
      if (nbr == 0) {
        callback.onMatch(matcher.group(grp), matcher.start(grp), matcher.end(grp));
      } else {
        // Groups that took no part in a match arrive as null with offsets of -1.
        for (grp = 1; grp <= nbr; grp++) {
          callback.onMatch(matcher.group(grp), matcher.start(grp), matcher.end(grp));
        }
      }
    }

  }

}
