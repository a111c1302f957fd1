package calrevik.jspapi.bean;

import java.util.StringTokenizer;

/**
 * To manage the dynamic internal layout.
 */
public class LayoutBean
{
    /**
     * To get the height of the search bar.
     * @param fontSize    the text size setting (style sheet name).
     * @param screenSize  the screen size setting.
     * @param userAgent the userAgent corresponding to the HTTP Header in the request, its value is checked to provide information about
     * the browser (browser sniffing).
     * @param frameWidth the number of items in the bar.
     * @return the setting height of the search bar.
     */
    public static int getFrameHeight(String fontSize, String screenSize, String userAgent, int frameWidth)
    {
        //First get the height according to the font size.
        int frameHeight = 51;
        if(JSPDataConstants.SMALL_TEXT.equals(fontSize))
        {
            frameHeight = 49;
        }
        else if(JSPDataConstants.LARGE_TEXT.equals(fontSize))
        {
            frameHeight = 58;
        }
        // A recognized small or large screen replaces the font-only height set above, and the font
        // size is applied again inside that branch. A standard or unknown screen keeps the values
        // above.
        if(JSPDataConstants.SMALL_SCREEN.equals(screenSize))
        {
            frameHeight = 37;
            if(JSPDataConstants.SMALL_TEXT.equals(fontSize))
            {
                frameHeight = 36;
            }
            else if(JSPDataConstants.LARGE_TEXT.equals(fontSize))
            {
                frameHeight = 40;
            }
        }
        else if(JSPDataConstants.LARGE_SCREEN.equals(screenSize))
        {
            frameHeight = 36;
            if(JSPDataConstants.SMALL_TEXT.equals(fontSize))
            {
                frameHeight = 35;
            }
            else if(JSPDataConstants.LARGE_TEXT.equals(fontSize))
            {
                frameHeight = 41;
            }
        }
        int msieIndex = -1;
        if (userAgent != null)
        {
            msieIndex = userAgent.indexOf("MSIE");
        }
        // A null userAgent counts as not Internet Explorer, so it also loses 2 pixels.
        if (msieIndex < 0)
        {
            // Not Internet Explorer
            frameHeight -= 2;
        }
        
        //Then "add" the height depending on the search engine selected number (query properties)
        int nbLigneExtra = 0;
        int nbCases = 10;
        // Extra rows are the ceiling of the items beyond the first ten divided by ten, and small
        // screens count each item twice. Example: 25 items leave 15 extra, giving 2 rows on a
        // standard screen and 30/10 = 3 rows on a small one. Ten items or fewer add none.
        if(frameWidth > nbCases){
      	if (JSPDataConstants.SMALL_SCREEN.equals(screenSize))
            {	// ((frameWidth - nbCases) *2 ) with frameWidth the number of items in the bar 
		// nbCases the number of items that will be displayed with the standard height
		// 2 because only half the items will be displayed with the standard height in small screen
                nbLigneExtra = ((frameWidth - nbCases) *2 ) /nbCases;
                // Parsed as ((frameWidth - nbCases) * 2) % nbCases, since * and % have equal
                // precedence and group left to right.
                if((frameWidth - nbCases) *2%nbCases != 0)
                 {
                  nbLigneExtra++;
                }
            }
             else
             { 
                nbLigneExtra = (frameWidth - nbCases)  /nbCases;
                if((frameWidth - nbCases)%nbCases != 0)
                {
                nbLigneExtra++;
                }
             }
		}
        // An unrecognized screen size keeps this value.
        int tableHeight = 175;
        if (JSPDataConstants.SMALL_SCREEN.equals(screenSize))
        {
            if(JSPDataConstants.LARGE_TEXT.equals(fontSize))
            {
                tableHeight = 230;
             }
            else if(JSPDataConstants.STANDARD_TEXT.equals(fontSize))
            {
                tableHeight = 230;
            }
            else
            {
                tableHeight = 229;
            }
        }
        else if(JSPDataConstants.LARGE_SCREEN.equals(screenSize))
        {
            tableHeight = 141;
        }
        else if (JSPDataConstants.STANDARD_SCREEN.equals(screenSize))
        {
            if(JSPDataConstants.LARGE_TEXT.equals(fontSize))
            {
                tableHeight = 176;
            }
        }
        
        // Example: standard screen, standard text, an IE agent and 25 items give 175 + 2 * 51 =
        // 277.
        tableHeight +=  nbLigneExtra * frameHeight;
        
        return tableHeight;
    }
    
    /**
     * To get the score image name for a given score.
     * @param score the result score.
     * @return the name of the image to display according to the score.
     */
    public static String getScore(String score)
   {
       int index = 0;
       String img = "";
       String name = "data/result_star";
       String gif = ".gif";
       
       // Null and non-numeric scores (see the catch below) both give the 0-star image. Thresholds
       // are inclusive, so 80 gives 3 stars and 39 gives 0.
       if(null == score)
       {
           return name + '0' + gif;
       }
       try
       {
          index = Integer.parseInt(score);
          if (index >= 80)
           {
              img = name + '3' + gif;
           }
           else if (index >= 60)
           {
               img = name + '2' + gif;
           }
           else if (index >= 40)
           {
               img = name + '1' + gif;
           }
           else
           {
               img = name + '0' + gif;
           }
       }
       catch(NumberFormatException NFe)
       {
           img = name + '0' + gif;
       }
       return img;
   }
   
     /**
     * To get the score image name for a given score.
     * @param score the result score from pourcentage scoring
     * @return the name of the image to display according to the score.
     */
    public static String getProfileScore(int score)
   {           
       String img = "";
       String name = "data/prof_star";
       String gif = ".gif";      
       
       // These thresholds are lower than in getScore: 50 already gives 2 stars and 10 gives 1.
       if (score >= 80)
       {
              img = name + '3' + gif;
       }
       else if (score >= 50)
       {
          img = name + '2' + gif;
       }
       else if (score >= 10)
       {
          img = name + '1' + gif;
       }
       else
       {
          img = name + '0' + gif;
       }       
       return img;
   }

     /**
     * To cut an URL and format it on display
     * @param url     the url to be displayed
     * @param maxLength    the max text size
     * @return the string length trimmed.
     */
    public static String getURLDisplay(String url, int maxLength)
    {
        // Returned untrimmed, because the trim below runs only when a limit applies.
        if(maxLength <=0 || null == url)
        {
            return url;
        }
        url = url.trim();
        
        if(url.length() <= maxLength)
        {
            return url;
        }              
        // Search if there is any space into the url
        int p = url.indexOf(' ');
        // Splits at the first space only; recursion handles the remaining spaces, so each word is
        // wrapped on its own and joined by one space.
        if (p > -1)
        {
            String sub1 = url.substring(0,p);
            String sub2 = url.substring(p+1) ;
            return getURLDisplay(sub1, maxLength) + " " + getURLDisplay(sub2, maxLength);
        }
        
        // With returnDelims set to true, each separator character comes back as its own token, so
        // no character of the url is lost.
        StringTokenizer st = new StringTokenizer(url, "_/?-=&.%,", true);
        StringBuffer buf = new StringBuffer();
        String piece = null;
        if(st.hasMoreTokens())
        {
            piece = st.nextToken();
        }
        while(st.hasMoreTokens())
        {
            String token = st.nextToken();
            // Pieces longer than maxLength are cut into maxLength chunks, each followed by a
            // space. Example with maxLength 5: "abcdefgh/ij" gives "abcde fgh/ ij".
            while(piece != null && piece.length() > maxLength) {
                buf.append(piece.substring(0, maxLength));
                buf.append(' ');
                piece = piece.substring(maxLength);
            }
            // The test is a strict <, so a merged piece holds at most maxLength - 1 characters.
            if(null != token && token.length()+piece.length() < maxLength)
            {
                piece = piece+token;
            }
            else
            {
                buf.append(piece);
                buf.append(" ");
                piece = token;
            }
        }
        while(piece != null && piece.length() > maxLength)
        {
            buf.append(piece.substring(0, maxLength));
            buf.append(' ');
            piece = piece.substring(maxLength);
        }
        if(piece != null)
        {
            buf.append(piece);
        }
        return buf.toString();
    }

    /**
     * To get a limited text according to the max length value.
     * @param text    the text to be analyzed.
     * @param maxlength    the max text size
     * @return the string length trimmed.
     */
    public static String getLimitedText(String text, int maxlength){
        if (text == null)
        {
            return null;
        }
        text = text.trim();

        // A maxlength of 0 or below (see DESACTIVATED_VALUE) means no limit, but the text is still
        // trimmed.
        if (maxlength > 0 && text.length() >= maxlength)
        {
            return new String(text.substring(0,maxlength));
        }

        return text;
    }

    /**
     * To get a limited text according to the max length value and add pointsSuffix if
     * the max length is reached.
     * @param text    the text to be analyzed.
     * @param maxLength    the max text size
     * @param pointsSuffix    the suffix appended when the text is cut.
     * @return the string length trimmed plus pointsSuffix if the text is cut.
     */
    public static String getLimitedText(String text, int maxLength, String pointsSuffix)
    {
        if (text == null)
        {
            return null;
        }
        
        StringBuffer buf = new StringBuffer(LayoutBean.getLimitedText(text, maxLength));
       
        // Compared with the trimmed length, so the suffix is added only when characters were
        // dropped. A text exactly maxLength long gets no suffix, and a null suffix is never
        // appended.
        if (pointsSuffix != null && buf.length() < text.trim().length())
        {
            buf.append(pointsSuffix);
        }
        return buf.toString();
    }
}
