package com.solmeno.transform.util.xml;

import org.apache.commons.lang3.StringUtils;

public class XmlUtil {

    // Drops most control characters and escapes any '&' that does not start an entity or character reference
    public static StringBuffer getFilteredXMLContent(String xmlcontent)
	{
	    int i=0;
	    StringBuffer filteredContent=new StringBuffer();
	    for(i=0;i<xmlcontent.length();i++)
	    {
	        // Each char is encoded with the platform default charset, and only the first byte is
	        // compared against the listed codes. A listed char is dropped (a line feed becomes a
	        // space); every other char goes on to the ampersand check.
	        if(xmlcontent.substring(i, i+1).getBytes()[0]==27 || xmlcontent.substring(i, i+1).getBytes()[0]==22 || xmlcontent.substring(i, i+1).getBytes()[0]==10 || xmlcontent.substring(i, i+1).getBytes()[0]==11 || xmlcontent.substring(i, i+1).getBytes()[0]==12 || xmlcontent.substring(i, i+1).getBytes()[0]==14 || xmlcontent.substring(i, i+1).getBytes()[0]==15 || xmlcontent.substring(i, i+1).getBytes()[0]==8 || xmlcontent.substring(i, i+1).getBytes()[0]==7 || xmlcontent.substring(i, i+1).getBytes()[0]==6 || xmlcontent.substring(i, i+1).getBytes()[0]==5 || xmlcontent.substring(i, i+1).getBytes()[0]==4 || xmlcontent.substring(i, i+1).getBytes()[0]==3 || xmlcontent.substring(i, i+1).getBytes()[0]==2 || xmlcontent.substring(i, i+1).getBytes()[0]==1 || xmlcontent.substring(i, i+1).getBytes()[0]==16 || xmlcontent.substring(i, i+1).getBytes()[0]==17 || xmlcontent.substring(i, i+1).getBytes()[0]==19 || xmlcontent.substring(i, i+1).getBytes()[0]==20 || xmlcontent.substring(i, i+1).getBytes()[0]==21 || xmlcontent.substring(i, i+1).getBytes()[0]==23 || xmlcontent.substring(i, i+1).getBytes()[0]==24 || xmlcontent.substring(i, i+1).getBytes()[0]==25 || xmlcontent.substring(i, i+1).getBytes()[0]==26 || xmlcontent.substring(i, i+1).getBytes()[0]==28 || xmlcontent.substring(i, i+1).getBytes()[0]==29 || xmlcontent.substring(i, i+1).getBytes()[0]==31  )
	        {
	            // A line feed is XML whitespace between tags and attributes, so it becomes a space.
	            if(xmlcontent.charAt(i) == '\n') filteredContent.append(' ');
	        }
	        else{
	            // Only the five predefined names and "&#" are left alone. "&copy;" becomes
	            // "&amp;copy;", while "&#" passes through unchecked.
	            if(xmlcontent.substring(i, i+1).equals("&") && !xmlcontent.startsWith("amp;", i+1) && !xmlcontent.startsWith("lt;", i+1) && !xmlcontent.startsWith("gt;", i+1) && !xmlcontent.startsWith("#", i+1) && !xmlcontent.startsWith("quot;", i+1) && !xmlcontent.startsWith("apos;", i+1))
	            {
	                filteredContent.append("&amp;");
	            }
	            else{
	                filteredContent.append(xmlcontent.substring(i, i+1));
	            }
	        }
	    }
	    // An empty input gives an empty buffer; a null input throws a NullPointerException.
	    return filteredContent;
	    
	}
    
    //use StringUtils
    public static String removeCDATA(String str)
    {
	    // Only the markers are removed and the content is left unescaped, so "<![CDATA[a<b]]>"
	    // becomes "a<b". A stray "]]>" outside any CDATA section is removed too. A null input
	    // returns null.
	    String newstr=StringUtils.replace(str,"<![CDATA[","");
	    newstr=StringUtils.replace(newstr,"]]>","");
	    
	    return newstr;
    }
    
}
