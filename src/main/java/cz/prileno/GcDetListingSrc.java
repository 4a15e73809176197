/*
 * Shows the current cache's short and long descriptions as syntax-highlighted HTML source, in a
 * WebView that fills the activity. onCreate builds the page once with buildListing and loads it
 * with setContent. highlight escapes angle brackets and wraps comments, tag names and quoted
 * attribute values in spans styled by the c, t and s classes.
 */
package cz.prileno;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cz.prileno.data.GeoCache;
import cz.prileno.utils.GlobalDataManager;

public class GcDetListingSrc extends Activity
{
	private GeoCache cache;
	private WebView wv;
	private StringBuilder listing = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		MainActivity.deleteTmpFiles();
		// buildListing reads this cache's fields without a null check, so a current cache has to
		// be selected before this activity starts.
		cache = GlobalDataManager.getInstance().getCurrentCache();
		wv = new WebView(this);
		setContentView(wv);
		WebSettings settings = wv.getSettings();
		settings.setDefaultTextEncodingName("utf-8");
        settings.setBuiltInZoomControls(true); 
        
        buildListing();
        setContent();
	}
	
	private void buildListing()
	{
		listing = new StringBuilder();
		listing.append("<html><head>");
		listing.append("<style>");
        listing.append(".c {color:darkgreen;font-style:italic;}");
        listing.append(".t {color:purple;font-weight:bold;}");
        listing.append(".s {color:blue;font-weight:normal;}");
        listing.append("</style>");
        listing.append("</head></body>");
		
		if(cache.shortDescr != null)
		{
			listing.append("<div class='c'>&lt;!-- Short description --&gt;</div><p>");
			listing.append(highlight(cache.shortDescr));
		}
		if(cache.longDescr != null)
		{
			listing.append("<p><div class='c'>&lt;!-- Long description --&gt;</div><p>");
			listing.append(highlight(cache.longDescr));
		}
		
		listing.append("</body></html>");
	}
	
	private void setContent()
	{
		wv.loadDataWithBaseURL("", listing.toString(), "text/html", null, "");
	}
	
	/**
	 * A character-by-character state machine, e.g. <a href="x"> becomes <b>&lt;</b><span
	 * class='t'>a href=<span class='s'>"x"</span></span><b>&gt;</b>. Text outside tags is copied
	 * unchanged.
	 */
	private String highlight(String str)
	{
		StringBuilder tmp = new StringBuilder();
		char prevChar;
		boolean tag = false;
		boolean comment = false;
		boolean attributeSingleQuote = false;
		boolean attributeDoubleQuote = false;
		
		for(int i = 0; i < str.length(); i++)
		{
			switch(str.charAt(i))
			{
				case '"':
				{
					// Inside a tag, a double quote opens or closes a value span unless a
					// single-quoted value is open; quotes outside tags are copied as they are.
					if(tag && !attributeSingleQuote)
					{
						if(!attributeDoubleQuote)
							tmp.append("<span class='s'>\"");
						else
							tmp.append("\"</span>");
						
						attributeDoubleQuote = !attributeDoubleQuote;
					}
					else
						tmp.append(str.charAt(i));
				}break;

				case '\'':
				{
					if(tag && !attributeDoubleQuote)
					{
						if(!attributeSingleQuote)
							tmp.append("<span class='s'>'");
						else
							tmp.append("'</span>");
						
						attributeSingleQuote = !attributeSingleQuote;
					}
					else
						tmp.append(str.charAt(i));
				}break;

				case '<':
				{
					// prevChar holds the character after '<', or a space when '<' is the last
					// character.
					prevChar = i < str.length() - 1 ? str.charAt(i + 1) : ' ';
					if(prevChar == '!') // Comment
					{
						tmp.append("<span class='c'>&lt;");
						comment = true;
					}
					else
					{
						tmp.append("<b>&lt;</b>");
						if(prevChar == '/')
						{
							tmp.append("/");
							// The '/' has already been written, so it is skipped and the closing
							// slash appears outside the tag-name span.
							i++;
						}
						tmp.append("<span class='t'>");
						tag = true;
					}
				}break;
				
				case '>':
				{
					// A comment span opened by "<!" ends at the next '>'.
					if(comment)
					{
						comment = false;
						tmp.append("&gt;</span>");
					}
					else
						tmp.append("</span><b>&gt;</b>");
					
					tag = false;
				}break;
				
				case '/':
				{
					// "/>" closes a self-closing tag; both characters are consumed here, and the
					// tag-name span is closed.
					if(i < str.length() - 1 && str.charAt(i + 1) == '>')
					{
						tag = false;
						tmp.append("</span><b>/&gt;</b>");
						i++;
					}
					else
						tmp.append(str.charAt(i));
				}break;
				
				default: tmp.append(str.charAt(i));
			}
		}
		
		return tmp.toString();
	}
}
