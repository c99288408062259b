/*
 * Serves a plot image over HTTP. It reads the Maple statement, optional response text, type, size,
 * library name and driver from the request. It builds the final Maple call, has PlotGenerator
 * render it, and streams the resulting file back. A response may first be converted from MathML or
 * parsed, then substituted into the statement as RESPONSE. Any failure along the way ends in an
 * HTTP 500.
 */
package velreNor.plotserver;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.utilities.web.UTF8Encoder;
import com.tallezo.mathdoc.util.WmiMathTools;
import com.tallezo.server.router.MapleCall;

import gateway.Gateway;
import gateway.question.MapleStatementParser;
import gateway.question.random.RandomizationVariables;
import gateway.question.random.Randomizer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import parser.MapleParser;

public class PlotServer extends Gateway {

  public PlotServer() {
  }

  public void run() {
    String maple = cgi.getProperty("maple");
    String plot  = UTF8Encoder.unescape(cgi.getProperty("plot"),false);
    String type = cgi.getProperty("type","text/maple");
    String width    = cgi.getProperty("width");
    String height    = cgi.getProperty("height");
    String libname   = cgi.getProperty("libname","").trim();
    String maplecall = null;

		try {
			PlotGenerator pltGen = new PlotGenerator ();
			String plotdriver = cgi.getProperty ("plotdriver", VelreNorSystemConfiguration.getMAPLE_PLOT_DRIVER ());
			pltGen.setDriver (plotdriver);

			// Use the requested plot size when both dimensions are given.
			if (width != null && height != null) {
				// A non-numeric width or height throws NumberFormatException and ends in the 500
				// branch. With only one of them given, setSize is never called and the generator's
				// plot options stay null.
				int[] sizeParms = new int [2];
				sizeParms[0] = Integer.parseInt (width);
				sizeParms[1] = Integer.parseInt (height);

				pltGen.setSize (sizeParms);
			}

			// Set the content type to match the driver used for
			// this newly created plot.
            String contentType = plotdriver.equals ("gif")? "image/gif":"image/jpeg";
            // The content type comes from the raw plotdriver value: only the exact string gif
            // gives image/gif, anything else gives image/jpeg.
            getHttpServletResponse().setContentType (contentType);

			// Substitute the plot response into the maple statement when one is given.
			if (plot != null && plot.length()>0){
				RandomizationVariables vars = new RandomizationVariables();
				// Both checks are substring tests and are not exclusive. A type containing both
				// mathml and edu is first converted to Maple syntax and then passed through
				// MapleParser.
				if(type.indexOf("mathml") > -1){
					plot = getMapleSyntax(plot);
				}
				if(type.indexOf("edu") > -1){
					plot = new MapleParser(plot).toString();
				}
				vars.setValue("RESPONSE",plot);
				maplecall = Randomizer.randomize(maple,vars,2);
			} else {
				maplecall = maple;
			}

			if (libname.length()>0) {
				// A trailing semicolon is dropped so the option can be appended as another
				// argument. For example, plot(x); with libname mylib becomes plot(x),libname=mylib
				// before MapleStatementParser rewrites it together with the server URL.
				maplecall = maplecall.endsWith(";")? maplecall.substring(0,maplecall.length()-1):maplecall;
				maplecall += ",libname=" + libname;
				maplecall = new MapleStatementParser().parseStatement(new String[] {maplecall,getServerURL().toString()});
			}

			// With the default type text/maple, indexOf returns 5 and nothing is prepended. A type
			// without maple gets a prefix that sets e to exp(1) and protects it.
			maplecall = (type.indexOf("maple") > 0 ? "" : "e := exp(1) : protect('e') : ") + maplecall;
			System.out.println ("Maple Call: " + maplecall);
			String path = pltGen.generatePlot (maplecall);
            deliver (path);
		} catch (Exception e) {
			try {
				e.printStackTrace();
				// If sending the error itself fails, for example because the response is already
				// committed, that second exception is ignored.
				getHttpServletResponse().sendError(500);
			} catch (Exception e1) {
				;
			}
		}
    }

    private void deliver (String f) throws IOException {

		System.out.println ("Deliver " + f);
        // Copies the file in 8192-byte chunks. The input stream is closed in finally even if
        // writing fails, while the response output stream is left open.
        FileInputStream in = new FileInputStream (f);
        try {
        OutputStream ostr = getHttpServletResponse().getOutputStream();
        byte[] buf = new byte[8192];
        int k;
        while ((k = in.read(buf)) != -1) {
            ostr.write(buf,0,k);
        }
        } finally {
        in.close();
        }
    }
    private String getMapleSyntax(String mml){
    	String TypeMK = "";
    	String mapleResponse = "";

    	try {
			TypeMK = WmiMathTools.convertMathMLToTypeMK(mml);
			mapleResponse = new MapleCall().execute("Typesetting:-Parse("+TypeMK+")");
		} catch (Exception e) {
			// Any conversion or Maple failure is rethrown unchecked and reaches the 500 handler in
			// run.
			throw new RuntimeException(e);
		}

		return parse1DMath(mapleResponse);
    }
    private String parse1DMath(String s){
    	// Keeps only the text after the last "),". For f(a),x+1) that marker is at index 3, so the
    	// text from index 5 up to, but not including, the final character is returned: x+1.
    	// Without the marker the string is returned unchanged.
    	int i = s.lastIndexOf("),");
    	if(i>-1){
    		return s.substring(i+2,s.length()-1);
    	}else{
    		return s;
    	}
    }
}
