/*
 * Holds the app's guideline state in static fields, along with the helpers that fill and query it.
 * applicationDidFinishLaunching stores the Context, reads the bundled plist for colours, the
 * calculator flag, item type and guideline list, and pulls the top-level about text from the
 * about.xml asset. loadGuidelineWithTag then parses one guideline's asset XML into the guideline
 * and guidelineAbout maps, the per-section node lists and the ordered tab names. Other helpers
 * read assets, private files or remote text, format durations, locate per-guideline storage
 * folders and keep three parallel download queue lists. Methods that use mainContext or the
 * current guideline's tag depend on those two loaders having run first.
 */
package org.melvimex.eacviabridgedrecommendations;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * All members are static, so callers throughout the process share one copy of this state, which
 * lasts as long as the class stays loaded.
 */
public class MDGuideline {
	
	/**
	 * Set by applicationDidFinishLaunching; the asset, file, directory and connectivity helpers
	 * all read through it.
	 */
	public static Context mainContext;
	/**
	 * Guards the setup in applicationDidFinishLaunching, where it is the only read in this class.
	 */
	public static Boolean initialLaunch = true;

	/**
	 * Root dictionary of the bundled mdguidelineconfig plist; the colour, calculator flag, item
	 * type and guideline list fields are copied out of it.
	 */
	public static NSDictionary mdGuidelineConfig;
	public static String mainColor;
	public static String alternateColor;
	public static boolean quickCalculators;
	public static String itemType;
	public static String loginSystem;

	/**
	 * Entries of the config's guidelineList array, kept as raw plist objects; they are loaded only
	 * while this is null, so a value set beforehand is kept.
	 */
	public static NSObject[] guidelineList;
	/**
	 * Text of each /about child element keyed by element name; a missing element maps to an empty
	 * string, since XPath string evaluation of an empty node set yields empty.
	 */
	public static Map<String, String> mainAbout;
	/**
	 * Metadata of the guideline last loaded by loadGuidelineWithTag; its tag entry decides which
	 * folder or remote path isFilenameCached and getContentsForFilename use.
	 */
	public static Map<String, String> guideline;
	public static Map<String, String> guidelineAbout;
	/**
	 * Tab names in the order their sections appear in the guideline XML; only sections that have
	 * child nodes are included.
	 */
	public static ArrayList<String> guidelineTabs;
	public static Node guidelineChapterNode;
	/**
	 * Child nodes of each section of the last loaded guideline; a list keeps its previous value
	 * when a newly loaded guideline has no such section.
	 */
	public static NodeList guidelineVideoNodes;
	public static NodeList guidelineChapterNodes;
	public static NodeList guidelineCalculatorNodes;
	public static NodeList guidelineAlgorithmNodes;
	public static NodeList guidelineDrugNodes;
	public static NodeList guidelineTrialNodes;
	public static NodeList guidelineReferencesNodes;
	public static NodeList guidelineDocumentNodes;
	/**
	 * Tags awaiting an index.xml download; syncQueueItemFinishedWithFilenameForGuidelineTag moves
	 * a tag from here into guidelineTagsMarkedLatest.
	 */
	public static ArrayList<String> guidelineTagsRequiringUpdateCheck = new ArrayList<String>();
	public static ArrayList<String> guidelineTagsMarkedUpdated = new ArrayList<String>();
	public static ArrayList<String> guidelineTagsMarkedLatest = new ArrayList<String>();
	
	/**
	 * Three parallel queues: the entries at one index in each list describe the same download, so
	 * they must be appended and removed together.
	 */
	public static ArrayList<String> syncQueueGuidelineTags = new ArrayList<String>();
	public static ArrayList<String> syncQueueFilenames = new ArrayList<String>();
	public static ArrayList<String> syncQueuePaths = new ArrayList<String>();
	
	public static void applicationDidFinishLaunching(Context c) {
		
		// Setup runs only while initialLaunch is true. mainContext must be set here before any
		// other method in this class is used.
		if (initialLaunch) {
			mainContext = c;
			
			try {
				InputStream mdguidelineconfigPList = mainContext.getResources().openRawResource(R.raw.mdguidelineconfig);
				mdGuidelineConfig = (NSDictionary)PropertyListParser.parse(mdguidelineconfigPList);
			} catch (Exception e) {}

			// These three keys are read with no presence check, so the plist must define
			// mainColor, alternateColor and quickCalculators, and quickCalculators must be a plist
			// number or boolean for the NSNumber cast to hold.
			mainColor = mdGuidelineConfig.get("mainColor").toString();
			alternateColor = mdGuidelineConfig.get("alternateColor").toString();
			NSNumber bool = (NSNumber)mdGuidelineConfig.get("quickCalculators");
			quickCalculators = bool.boolValue();
			
			
			// Defaults to guideline unless the config supplies its own itemType.
			itemType = "guideline";
			if (mdGuidelineConfig.containsKey("itemType")) {
				itemType = mdGuidelineConfig.get("itemType").toString();
			}
			
			if (guidelineList == null) {
				guidelineList = ((NSArray)mdGuidelineConfig.objectForKey("guidelineList")).getArray();
			}
			
			DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = null;
			try {
				builder = dbfactory.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			
			// about.xml is read from the assets as text and turned back into bytes for the DOM
			// parser; both steps use the platform default charset, so they agree.
			String xml = stringWithContentsOfAssetFile("about.xml");
			Document doc = null;
			InputStream stream;
			try {
				stream = new ByteArrayInputStream(xml.getBytes());
				doc = builder.parse(stream);
				XPathFactory xPathfactory = XPathFactory.newInstance();
				XPath xpath = xPathfactory.newXPath();
				XPathExpression expr;
				// Each expression is evaluated as a string, so nested markup inside an element
				// such as disclaimer is flattened into the concatenated text of its descendants.
				mainAbout = new HashMap<String, String>();
				expr = xpath.compile("/about/title");
				mainAbout.put("title", expr.evaluate(doc));
				expr = xpath.compile("/about/publisher");
				mainAbout.put("publisher", expr.evaluate(doc));
				expr = xpath.compile("/about/version");
				mainAbout.put("version", expr.evaluate(doc));
				expr = xpath.compile("/about/versionCode");
				mainAbout.put("versionCode", expr.evaluate(doc));
				expr = xpath.compile("/about/year");
				mainAbout.put("year", expr.evaluate(doc));
				expr = xpath.compile("/about/logo");
				mainAbout.put("logo", expr.evaluate(doc));
				expr = xpath.compile("/about/mainCredits");
				mainAbout.put("mainCredits", expr.evaluate(doc));
				expr = xpath.compile("/about/extendedCredits");
				mainAbout.put("extendedCredits", expr.evaluate(doc));
				expr = xpath.compile("/about/disclaimer");
				mainAbout.put("disclaimer", expr.evaluate(doc));
				expr = xpath.compile("/about/copyright");
				mainAbout.put("copyright", expr.evaluate(doc));
				expr = xpath.compile("/about/loginSystem");
				mainAbout.put("loginSystem", expr.evaluate(doc));
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XPathExpressionException e) {
				e.printStackTrace();
			}
			
			// mainAbout gets a loginSystem entry whenever the XPath block completes, so
			// loginSystem becomes an empty string when the element is absent.
			if (mainAbout.containsKey("loginSystem")) {
				loginSystem = mainAbout.get("loginSystem").toString();
			}
			else {
				loginSystem = "";
			}
		}
	}
	
	/**
	 * Parses the named guideline from the assets into the current-guideline fields; a SAX or IO
	 * exception returns false, and callers read guideline, guidelineAbout, guidelineTabs and the
	 * section lists afterward.
	 */
	public static Boolean loadGuidelineWithTag(String tag) {
		DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;
		try {
			builder = dbfactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		// The asset name is the tag plus .xml, so tag abc reads abc.xml; a missing asset yields an
		// empty string, which the parser rejects with a SAXException, giving false.
		String xml = stringWithContentsOfAssetFile(tag + ".xml");
		Document doc = null;
		InputStream stream;
		try {
			stream = new ByteArrayInputStream(xml.getBytes());
			doc = builder.parse(stream);
			XPathFactory xPathfactory = XPathFactory.newInstance();
			XPath xpath = xPathfactory.newXPath();
			XPathExpression expr;
			// The maps are replaced, not cleared, so references taken earlier keep the previous
			// guideline's values.
			guideline = new HashMap<String, String>();
			expr = xpath.compile("/guideline/tag");
			guideline.put("tag", expr.evaluate(doc));
			expr = xpath.compile("/guideline/title");
			guideline.put("title", expr.evaluate(doc));
			expr = xpath.compile("/guideline/publisher");
			guideline.put("publisher", expr.evaluate(doc));
			expr = xpath.compile("/guideline/version");
			guideline.put("version", expr.evaluate(doc));
			expr = xpath.compile("/guideline/versionCode");
			guideline.put("versionCode", expr.evaluate(doc));
			expr = xpath.compile("/guideline/year");
			guideline.put("year", expr.evaluate(doc));
			expr = xpath.compile("/guideline/lang");
			guideline.put("lang", expr.evaluate(doc));
			expr = xpath.compile("/guideline/color");
			guideline.put("color", expr.evaluate(doc));
			
			guidelineAbout = new HashMap<String, String>();
			expr = xpath.compile("/guideline/about/logo");
			guidelineAbout.put("logo", expr.evaluate(doc));
			expr = xpath.compile("/guideline/about/mainCredits");
			guidelineAbout.put("mainCredits", expr.evaluate(doc));
			expr = xpath.compile("/guideline/about/extendedCredits");
			guidelineAbout.put("extendedCredits", expr.evaluate(doc));
			expr = xpath.compile("/guideline/about/disclaimer");
			guidelineAbout.put("disclaimer", expr.evaluate(doc));
			expr = xpath.compile("/guideline/about/copyright");
			guidelineAbout.put("copyright", expr.evaluate(doc));
			
			// The expression selects the root's direct element children in document order; each
			// known section sets its node list and adds a tab, with chapters shown as summary and
			// documents as library, while other elements such as tag or about are passed over.
			guidelineTabs = new ArrayList<String>();
			expr = xpath.compile("/guideline/*");
			NodeList sectionNodes = (NodeList)expr.evaluate(doc, XPathConstants.NODESET);
			for (int i = 0; i < sectionNodes.getLength(); i++) {
				Node n = sectionNodes.item(i);
				if (n.getNodeName().equals("videos")) {
					guidelineVideoNodes = n.getChildNodes();
					// getChildNodes includes text nodes, so a section holding only whitespace
					// still has a nonzero length and still gets a tab.
					if (guidelineVideoNodes.getLength() > 0) {	
						guidelineTabs.add("videos");
					}
				}
				else if (n.getNodeName().equals("chapters")) {
					guidelineChapterNodes = n.getChildNodes();
					if (guidelineChapterNodes.getLength() > 0) {	
						guidelineTabs.add("summary");
					}
				}
				else if (n.getNodeName().equals("calculators")) {
					guidelineCalculatorNodes = n.getChildNodes();
					if (guidelineCalculatorNodes.getLength() > 0) {
						guidelineTabs.add("calculators");
					}
				}
				else if (n.getNodeName().equals("algorithms")) {
					guidelineAlgorithmNodes = n.getChildNodes();
					if (guidelineAlgorithmNodes.getLength() > 0) {
						guidelineTabs.add("algorithms");
					}
				}
				else if (n.getNodeName().equals("drugs")) {
					guidelineDrugNodes = n.getChildNodes();
					if (guidelineDrugNodes.getLength() > 0) {
						guidelineTabs.add("drugs");
					}
				}
				else if (n.getNodeName().equals("trials")) {
					guidelineTrialNodes = n.getChildNodes();
					if (guidelineTrialNodes.getLength() > 0) {
						guidelineTabs.add("trials");
					}
				}
				else if (n.getNodeName().equals("references")) {
					guidelineReferencesNodes = n.getChildNodes();
					if (guidelineReferencesNodes.getLength() > 0) {
						guidelineTabs.add("references");
					}
				}
				else if (n.getNodeName().equals("documents")) {
					guidelineDocumentNodes = n.getChildNodes();
					if (guidelineDocumentNodes.getLength() > 0) {
						guidelineTabs.add("library");
					}
				}
			}
			
		} catch (SAXException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	/**
	 * Splits a count of seconds into hours, minutes and seconds and drops leading zero units: 3725
	 * gives 01:02:05, 125 gives 02:05, 45 gives 45s and 0 gives 00s; hours do not wrap, so 90000
	 * gives 25:00:00.
	 */
	public static String formatSeconds(int value) {
	    int seconds = value % 60;
	    int minutes = (value / 60) % 60;
	    int hours = value / 3600;

	    String s = "";
	    if (hours > 0) {
	    	s += String.format("%02d", hours);
	    	s += ":";
	    	s += String.format("%02d", minutes);
	    	s += ":";
	    	s += String.format("%02d", seconds);
	    }
	    else if (minutes > 0) {
	    	s += String.format("%02d", minutes);
	    	s += ":";
	    	s += String.format("%02d", seconds);
	    }
	    else {
	    	s += String.format("%02d", seconds);
	    	s += "s";
	    }
	
	    return s;
	}
	
	/**
	 * Returns one guideline's folder inside the app's private MDGuideline directory, creating both
	 * levels when missing, so callers can build file paths under it directly.
	 */
	public static File fileForGuidelineTag(String tag) {
		Log.v("MDGuideline", "fileForGuidelineTag: " + tag);
		File mdguidelinesDir = mainContext.getDir("MDGuideline", Context.MODE_PRIVATE);
		if (!mdguidelinesDir.exists()) {
			mdguidelinesDir.mkdir();
		}
		File guidelineDir = new File(mdguidelinesDir, tag);
		if (!guidelineDir.exists()) {
			guidelineDir.mkdir();
		}
		return guidelineDir;
	}
	
	/**
	 * Queues a download only while a network is connected; requests made offline are dropped
	 * rather than held. The path is the data base address plus tag and filename, so tag t and file
	 * index.xml end in /t/index.xml.
	 */
	public static void addToSyncQueueWithFilenameForGuidelineTag(String filename, String guidelineTag) {
		if (internetAvailable()) {
			String path = "https://guideline-data.example/data/mdguideline/" + guidelineTag + "/" + filename;
			// Queue each remote path only once
			if (!MDGuideline.syncQueuePaths.contains(path)) {
				MDGuideline.syncQueueGuidelineTags.add(guidelineTag);
				MDGuideline.syncQueueFilenames.add(filename);
				MDGuideline.syncQueuePaths.add(path);
			}
	    }
	}
	
	/**
	 * Only completion of index.xml has an effect: it removes the first occurrence of the tag from
	 * the update-check list and records it as latest, while tags not awaiting a check are left
	 * alone.
	 */
	public static void syncQueueItemFinishedWithFilenameForGuidelineTag(String filename, String guidelineTag) {
		if (filename.equals("index.xml")) {
			if (guidelineTagsRequiringUpdateCheck.contains(guidelineTag)) {
				for (int i = 0; i < guidelineTagsRequiringUpdateCheck.size(); i++) {
					String tempName = guidelineTagsRequiringUpdateCheck.get(i);
					if (tempName.equals(guidelineTag)) {
						guidelineTagsRequiringUpdateCheck.remove(i);
						break;
					}
				}
				guidelineTagsMarkedLatest.add(guidelineTag);
			}
		}
	}
	
	/**
	 * Copies the asset into memory in 8 KB chunks and decodes it with the platform default
	 * charset; a missing or unreadable asset gives an empty string, not an exception.
	 */
	public static String stringWithContentsOfAssetFile(String path) {
		Log.v("MDGuideline", "stringWithContentsOfAssetFile: " + path);
		String s = "";
	    try {
	        InputStream is = mainContext.getAssets().open(path);
	        ByteArrayOutputStream out = new ByteArrayOutputStream();
	        byte[] buffer = new byte[8192];
	        int count;
	        while ((count = is.read(buffer)) != -1) {
	            out.write(buffer, 0, count);
	        }
	        is.close();
	        s = new String(out.toByteArray());
	    } catch (final IOException ex) {
	         System.out.println(ex);
	    }
	    return s;
	}
	
	/**
	 * Decodes as UTF-8 line by line and adds a newline after each line, so CRLF endings become LF
	 * and the result ends in a newline; the stream is closed in finally even after a read error.
	 */
	private static String convertStreamToString(InputStream is) 
		    throws UnsupportedEncodingException {
		    BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
		    StringBuilder sb = new StringBuilder();
		    String line = null;
		    try {
		        while ((line = reader.readLine()) != null) {
		            sb.append(line + "\n");
		        }
		    } catch (IOException e) {
		        e.printStackTrace();
		    } finally {
		        try {
		            is.close();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		    }
		    return sb.toString();
		}

	/**
	 * Fetches the whole body through URLConnection on the calling thread; a malformed URL or an IO
	 * error is logged and gives an empty string.
	 */
	private static String stringWithContentsOfURL(String url) {
		Log.v("MDGuideline", "stringWithContentsOfURL: " + url);
	    java.net.URLConnection conn;
	    String s = "";
		try {
			conn = new URL(url).openConnection();
		    InputStream in = conn.getInputStream();
		    s = convertStreamToString(in);
		} catch (MalformedURLException e) {
			Log.v("MDGuideline", "MALFORMED URL EXCEPTION");
		} catch (IOException e) {
			Log.e("MDGuideline", e.getMessage(), e);
		}
	    
	    return s;
	}
	
	/**
	 * Reads the file from the app's private files directory via openFileInput, adding a newline
	 * after each line; a missing file leaves the string empty.
	 */
	public static String getContentsForFilename(String filename) {
		Log.v("MDGuideline", "getContentsForFilename: " + filename);
		String s = "";
		try {
			BufferedReader inputReader = new BufferedReader(new InputStreamReader(mainContext.openFileInput(filename)));
			String inputString;
			StringBuffer stringBuffer = new StringBuffer();
			while ((inputString = inputReader.readLine()) != null) {
			    stringBuffer.append(inputString + "\n");
			}
			inputReader.close();
			s = stringBuffer.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Fall back to the remote copy when nothing is stored locally
		if (s.equals("")) {
			// The remote path uses the tag of the guideline last loaded, so loadGuidelineWithTag
			// must run before this fallback; an empty local file also triggers it.
			String url = "https://guideline-data.example/data/mdguideline/" + MDGuideline.guideline.get("tag") + "/" + filename;
			s = stringWithContentsOfURL(url);
		}
		
		return s;
	}
	
	/**
	 * Checks the current guideline's folder, so guideline must already be loaded.
	 */
	public static Boolean isFilenameCached(String filename) {
		Log.v("MDGuideline", "isFilenameCached: " + filename);
		return isFilenameCachedForGuidelineTag(filename, MDGuideline.guideline.get("tag"));
	}
	
	/**
	 * Looks in the folder from fileForGuidelineTag, which creates that folder as a side effect
	 * even when the file is absent.
	 */
	public static Boolean isFilenameCachedForGuidelineTag(String filename, String guidelineTag) {
		File guidelineDir = MDGuideline.fileForGuidelineTag(guidelineTag);
	    File path = new File(guidelineDir, filename);
		return path.exists();
	}
	
	/**
	 * Returns the name unchanged, with no directory prefixed.
	 */
	public static String cachedPathForFilename(String filename) {
		return filename;
	}
	
	/**
	 * True only when an active network exists and reports itself connected; with no active network
	 * the result is false.
	 */
	public static boolean internetAvailable() {
		ConnectivityManager connectivityManager 
	         = (ConnectivityManager) mainContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
	}
	
}
