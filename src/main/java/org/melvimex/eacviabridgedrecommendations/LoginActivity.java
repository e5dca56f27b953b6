/*
 * Shows a login screen, posts the credentials to the SOAP authentication service selected by
 * MDGuideline.loginSystem, and reports the outcome to the calling activity. login saves the
 * username and starts AsyncCallLoginWS. Its onPreExecute resets loginResult to 0 on the UI thread,
 * its doInBackground runs the blocking loginWS, and its onPostExecute reads the code: 0 finishes
 * with RESULT_OK, 1 shows a wrong-credentials dialog and 2 shows a general error. On success
 * loginWS stores the user's ID, title, names and e-mail in the package-named SharedPreferences,
 * the same store that onResume reads the last username from.
 */
package org.melvimex.eacviabridgedrecommendations;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.regex.Matcher;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

@SuppressLint("SetJavaScriptEnabled")
public class LoginActivity extends Activity {
    ImageView logoImageView;
    EditText usernameEditText;
    EditText passwordEditText;
    TextView versionTextView;
    
    /**
     * Reassigned before each use in onResume, login and loginWS, always to the same package-named
     * preferences file.
     */
    SharedPreferences sharedpreferences;
    
    /**
     * Outcome shared between threads: 0 success, 1 rejected credentials, 2 transport or server
     * error; AsyncTask makes writes from doInBackground visible in onPostExecute.
     */
    int loginResult;
    
    // ****************
    // * Activity Life Cycle *
    // ****************
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        getActionBar().hide();
        
        setContentView(R.layout.activity_login);
		
        // Actual setup
        setup();
	}
    
    @Override
	protected void onResume() {
		super.onResume();
        
        // Runs on every return to this screen, so the last saved username is restored and any
        // typed password is cleared each time.
        sharedpreferences = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        
        String prefUserLogin = sharedpreferences.getString("userLogin", "");
        
        usernameEditText.setText(prefUserLogin);
        passwordEditText.setText("");
	}
    
    public void setup() {        	
        // UI Setup
        ActionBar bar = getActionBar();
        bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(MDGuideline.mainColor)));
        
        String aboutText = MDGuideline.mainAbout.get("title").toString();
        
        // Fallbacks are used only if the package lookup fails. The three values fill "%@ %@ (%@)"
        // through successive replaceFirst calls, e.g. about title Guide, name 1.2.0 and code 120
        // give "Guide 1.2.0 (120)".
        String versionName = "1.0.0";
        String versionCode = "100";
        
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionCode = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        logoImageView = findViewById(R.id.logoImageView);
        usernameEditText = findViewById(R.id.usernameEditText);
        passwordEditText = findViewById(R.id.passwordEditText);
        versionTextView = findViewById(R.id.versionTextView);
        	        
        // Any login system other than "esc" gets the medsquares logo.
        if(MDGuideline.loginSystem.equals("medsquares")) {
            logoImageView.setImageResource(R.drawable.login_medsquares);
        } else if(MDGuideline.loginSystem.equals("esc")) {
            logoImageView.setImageResource(R.drawable.login_myesc);
        } else {
            logoImageView.setImageResource(R.drawable.login_medsquares);
        }
        
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's Done action submits; returning false leaves the event
                // unconsumed, so the default IME handling still runs.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    login();
                }
                
                return false;
            }
        });

        // Setup the text fields
        versionTextView.setText("%@ %@ (%@)".replaceFirst("%@", aboutText).replaceFirst("%@", versionName).replaceFirst("%@", versionCode));
    }
    
    public void login() {
        sharedpreferences = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        
        SharedPreferences.Editor editor = sharedpreferences.edit();
        
        // The username is saved before the request starts, so it is remembered even if the login
        // then fails; apply writes asynchronously.
        editor.putString("userLogin", usernameEditText.getText().toString());
        
        editor.apply();
        
        // A new task is created each time because an AsyncTask instance can be executed only once.
        AsyncCallLoginWS task = new AsyncCallLoginWS();
        task.execute();
    }
    
    // Escapes characters with a special meaning in XML text
    private static String escapeXml(String value) {
        // The & is replaced first so the ampersands added by the later entities are not escaped
        // again, e.g. a<b&c becomes a&lt;b&amp;c.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
    
    /**
     * Blocking network and parsing work that must run off the main thread, as doInBackground does;
     * it reports back only through loginResult and the preferences.
     */
    public void loginWS() {
        sharedpreferences = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        
        String username = usernameEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        
        URL url;
        HttpsURLConnection httpcon;
        
        String xmlSentString = "";
        String urlString = "";
        
        if(MDGuideline.loginSystem.equals("medsquares")) {
            
        } else if(MDGuideline.loginSystem.equals("esc")) {
            String secretKey = "YOUR_SECRET_KEY";
            xmlSentString = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "\n" + "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"
                    + "\n" + "<soap12:Body>"
                    + "\n" + "<AuthenticateUser xmlns=\"http://www.melvimex.org/webservices/Esc_Services\">"
                    + "\n" + "<secretKey>%@</secretKey>"
                    + "\n" + "<username>%@</username>"
                    + "\n" + "<password>%@</password>"
                    + "\n" + "</AuthenticateUser>"
                    + "\n" + "</soap12:Body>"
                    + "\n" + "</soap12:Envelope>";

            // Each replaceFirst fills the next remaining %@ in order: secret key, username,
            // password. The values are XML-escaped and then passed through
            // Matcher.quoteReplacement, because replaceFirst otherwise reads $ and backslash in
            // the replacement as group syntax; a password such as p$1 would be altered or throw.
            xmlSentString = xmlSentString.replaceFirst("%@", secretKey).replaceFirst("%@", Matcher.quoteReplacement(escapeXml(username))).replaceFirst("%@", Matcher.quoteReplacement(escapeXml(password)));

            urlString = "https://partners.example/services/auth_services.asmx";
        }
        
        try {
            url = new URL(urlString);
            httpcon = (HttpsURLConnection) url.openConnection();
            // Handle SSL/TLS
            try {
                SSLContext sc = SSLContext.getInstance("TLS");
                // Null key and trust managers make init fall back to the platform default managers
                // and trust store.
                sc.init(null, null, new SecureRandom());
                httpcon.setSSLSocketFactory(sc.getSocketFactory());
            } catch(NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch(KeyManagementException e) {
                e.printStackTrace();
            }

            BufferedReader br;
            
            httpcon.setDoInput(true);
            // Output must be enabled before getOutputStream is called, or the POST body cannot be
            // sent.
            httpcon.setDoOutput(true);
            httpcon.setUseCaches(false);
	        httpcon.setRequestProperty("Content-type", "text/xml; charset=utf-8");
	        // The length counts UTF-8 bytes to match the writer's encoding; a character count
	        // would be too small for non-ASCII input, since é takes two bytes.
	        httpcon.setRequestProperty("Content-Length", String.valueOf(xmlSentString.getBytes("UTF-8").length));
	        httpcon.setRequestMethod("POST");
	        
	        httpcon.connect();

	        OutputStream os = httpcon.getOutputStream();
	        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));  
	        bw.write(xmlSentString);
	        bw.flush();
	        bw.close();
	        os.close();
	        
            // getResponseCode waits for the server's reply to the body just written.
            if(httpcon.getResponseCode() == HttpsURLConnection.HTTP_OK) {

                br = new BufferedReader(new InputStreamReader((httpcon.getInputStream())));
            }
            else {
                // A status such as 204 has no error stream: read it as an empty answer
                InputStream errorStream = httpcon.getErrorStream();
                br = new BufferedReader(new InputStreamReader(errorStream != null ? errorStream : new ByteArrayInputStream(new byte[0])));
                
                // Any status other than 200 counts as an error, even though the body is still read
                // and parsed below.
                loginResult = 2;
            }
            
            // Read the response string and close the stream
            StringBuilder sb = new StringBuilder();
            String line;
            try {
                while((line = br.readLine()) != null) {
                    sb.append(line);
                }
            } finally {
                // Runs even if reading throws, so the stream and connection are released; the
                // IOException still reaches the outer handler, which sets the code to 2.
                br.close();
                httpcon.disconnect();
            }
            // And we have the response string
            String xmlResponseString = sb.toString();
            
            // Parse it
            String userID = "";
            String userTitle = "";
            String userFirstName = "";
            String userLastName = "";
            String userEmail = "";
            
            // Hold the info of user logged in
            boolean loggedIn = false;
            
            if(MDGuideline.loginSystem.equals("medsquares")) {
                
            } else if(MDGuideline.loginSystem.equals("esc")) {
                DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
    			DocumentBuilder builder = null;
    			
    			try {
    				builder = builderFactory.newDocumentBuilder();
    			} catch (ParserConfigurationException e) {
    				e.printStackTrace();
    			}
    			
    			// use the factory to create a documentbuilder and parse the document. From this point on we have an in-memory representation
    			// of the XML document and we can use an xpath expression to query it. 
    			try {
    				Document xmlDoc = builder.parse(new ByteArrayInputStream(xmlResponseString.getBytes()));
    				
    				XPathFactory xpathFactory = XPathFactory.newInstance();
    			
    				XPath xpath = xpathFactory.newXPath();
    				
    				// local-name() matches elements whatever their namespace prefix; evaluate
    				// returns the text of the first match, or an empty string when the element is
    				// absent.
    				userID = xpath.compile("//*[local-name()='EUDID']").evaluate(xmlDoc);
    				userTitle = xpath.compile("//*[local-name()='Title']").evaluate(xmlDoc);
    				userFirstName = xpath.compile("//*[local-name()='FirstName']").evaluate(xmlDoc);
                    userLastName = xpath.compile("//*[local-name()='LastName']").evaluate(xmlDoc);
                    userEmail = xpath.compile("//*[local-name()='Email']").evaluate(xmlDoc);
    				
    				// Success depends only on a non-empty EUDID; the other fields may be empty and
    				// are still stored.
    				if(!userID.equals("")) {
    				    loggedIn = true;
    				}
    			} catch (SAXException e) {
    				e.printStackTrace();
    			} catch (IOException e) {
    				e.printStackTrace();
    			} catch (XPathExpressionException e) {
    				e.printStackTrace();
    			}
            }

            // Values are written only after a non-empty EUDID is found; a failed attempt leaves
            // earlier stored values unchanged.
            if(loggedIn) {                
                SharedPreferences.Editor editor = sharedpreferences.edit();
                
                editor.putBoolean("loggedIn", true);
                editor.putString("userID", userID);
                editor.putString("userTitle", userTitle);
                editor.putString("userFirstName", userFirstName);
                editor.putString("userLastName", userLastName);
                editor.putString("userEmail", userEmail);
                
                editor.apply();
            }
            else if(loginResult == 0) {
                loginResult = 1;
            }   
            
        } catch(UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch(IOException e) {
            // Covers failures to open, write or read the connection; all are reported to the user
            // as a general error.
            e.printStackTrace();
            
            loginResult = 2;
        }
    }
    
    // *****************
    // * Button Action *
    // *****************
    public void launchForgotPassword(View v) {        
        // Opens the page through an ACTION_VIEW intent; for any other loginSystem value the tap
        // does nothing.
        if(MDGuideline.loginSystem.equals("medsquares")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example")));
        } else if(MDGuideline.loginSystem.equals("esc")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://portal.example/Account/modules/User/forgotpassword.aspx")));
        }
    }
    
    public void launchSignUp(View v) {
        // Same dispatch as launchForgotPassword, pointing at each system's registration page.
        if(MDGuideline.loginSystem.equals("medsquares")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example")));
        } else if(MDGuideline.loginSystem.equals("esc")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/Account")));
        }
    }
    
    // *****************                                
    // * AsyncTask methods                                
    // *****************
    private class AsyncCallLoginWS extends AsyncTask<String, Void, Void>
    {
        @Override
        protected void onPreExecute() {
            Log.i("MDGuideline", "onPreExecute");
            
            // Runs on the UI thread before each attempt, so a previous attempt's code cannot carry
            // over.
            loginResult = 0;
        }

        @Override
        protected Void doInBackground(String... params) {
            Log.i("MDGuideline", "doInBackground");
            
            loginWS();
            
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            Log.i("MDGuideline", "onProgressUpdate");
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i("MDGuideline", "onPostExecute");
            
            // A code of 0 means loginWS found a user; the caller gets RESULT_OK with no data and
            // this screen closes.
            if(loginResult == 0) {
                setResult(RESULT_OK, null);
                finish();
            }
            else if(loginResult == 1) {
                // The screen stays open behind the dialog so the user can correct the credentials
                // and try again.
                AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
                alertDialog.setTitle("Login Error");
                alertDialog.setMessage("Your username or password is incorrect.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            }
            else if(loginResult == 2) {
                AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
                alertDialog.setTitle("Login Error");
                alertDialog.setMessage("An error occured. Please try again.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            }
        }
    }
}
