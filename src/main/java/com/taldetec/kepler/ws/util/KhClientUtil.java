/*
 * Sends an AnalysisStatus to a server, either as pretty-printed JSON posted over a Jersey REST
 * client or through a JMS client. writeAnalysisStatus reads the endpoint from server.properties
 * under the given root. If that value doesn't parse as a URL, it builds one from the external
 * protocol, host and port properties. It then gets a WebResource through getWebResource and
 * openConnection, posts the JSON and returns the HTTP status, or -1 on any failure. The property
 * loaders log read errors and return whatever was loaded instead of throwing. One static
 * JsonFactory and ObjectMapper serve every call.
 */
package com.taldetec.kepler.ws.util;

import com.taldetec.kepler.jms.activemq.AnalysisStatusUpdateClient;
import com.taldetec.ngs.ws.data.AnalysisStatus;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.client.urlconnection.HTTPSProperties;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;

public class KhClientUtil {

  private static final Logger LOG = Logger.getLogger(KhClientUtil.class
          .getName());

  private static JsonFactory jf = new JsonFactory();
  private static ObjectMapper m = new ObjectMapper();
  /**
   * Path segment appended after host and port when the fallback endpoint URL is assembled.
   */
  public static final String SERVERCONTEXT = "ir";


  /**
   * Returns null after logging if writing fails; writeAnalysisStatus calls toString on the result,
   * so a null surfaces there as an exception that its catch turns into -1.
   */
  private static StringWriter writeAnalysisStatusToJSON(AnalysisStatus as){

    StringWriter sw = new StringWriter();
    try {

      JsonGenerator jg = jf.createJsonGenerator(sw);
      jg.useDefaultPrettyPrinter(); // enable indentation
      m.writeValue(jg, as);
      return sw;
    } catch (IOException ex) {
      LOG.error(ex);
      LOG.warn("Error in writing Analysis Status to Json objects :"+ex.getMessage());
    }
    return null;

  }


  /**
   * Expects systemRoot to contain server/server.properties; returns the response status, or -1 if
   * anything throws before the status is read.
   */
  public static int  writeAnalysisStatus(AnalysisStatus as,String systemRoot){

    int code = -1;
    try{
      String url = getServerProperties(systemRoot).getProperty("kepler.statusupdate.endpoint");

      // Only checks that the configured value parses; the URL object is discarded.
      try {
        new URL(url);        
      } catch (MalformedURLException e) {
        LOG.warn("Can't access wsendpoint "+url);
        Properties sysProps = getServerProperties(systemRoot);
        String protocol = sysProps.getProperty("ir.server.protocol.external");
        String hostName = sysProps.getProperty("ir.server.ip.external");
        String port = sysProps.getProperty("ir.server.port.external");
        url = protocol +"://"+ hostName +":"+port+"/"+SERVERCONTEXT;        
        LOG.info("Using default wsendpoint : "+url);
      }

      LOG.info(String.format("Updating analysis status pid : %s wsendpoint : %s.  Waiting for response from server with timeout of 10 seconds..",as.getPid(),url));
      WebResource service = KhClientUtil.getWebResource(url);

      // Times only the POST; 1250 ms elapsed gives an interval of 1.25 seconds.
      long stTime = System.currentTimeMillis();
      // The request goes to the base URL plus /rest/wsVerRest/updateAnalysisStatus with the JSON
      // text as an application/json body.
      ClientResponse response = service.path("rest").path("wsVerRest").path("updateAnalysisStatus").type(MediaType.APPLICATION_JSON_TYPE).post(ClientResponse.class, KhClientUtil.writeAnalysisStatusToJSON(as).toString());
      long endTime = System.currentTimeMillis();

      double interval = (endTime -stTime)/1000.0;

      code = response.getStatus();
      // The status is captured first, since the response is closed without reading its body.
      response.close();

      LOG.info(String.format("Received response from server in : %s seconds.. Response code : %s",interval,code));

      return code;

    }catch(Exception e){

      LOG.error(e);
      LOG.warn("Error in getting response from Web Service or in updating Analysis Status through Web Service :"+e.getMessage());

    }
    return code;
  }


  public static WebResource getWebResource(String url){
    WebResource webService = KhClientUtil.openConnection(url.split(":")[0],url);

    return webService;
  }
  /**
   * Creates a new Jersey Client on every call; HTTPS settings are added only when protocol is
   * exactly the lower-case string https.
   */
  public static WebResource openConnection(String protocol,String serverURL){

    ClientConfig config = new DefaultClientConfig();
    if (protocol.equals("https")) {
      config.getProperties().put(
              HTTPSProperties.PROPERTY_HTTPS_PROPERTIES,
              new HTTPSProperties(KhClientUtil.getHostnameVerifier(), KhClientUtil.getSSLContext()));
    }

    Client client = Client.create(config);

    WebResource service =  client.resource(KhClientUtil.getBaseURI(serverURL));
    return service;
  }

  /**
   * Uses the platform default charset for the bytes; null in gives null out.
   */
  public static String encodeToBase64(String binaryData) {
    if (binaryData == null) return null;
    return new String(Base64.encodeBase64(binaryData.getBytes()));
  }

  private static HostnameVerifier getHostnameVerifier() {
    return HttpsURLConnection.getDefaultHostnameVerifier();
  }

  /**
   * Failures are only printed, so callers may get null back.
   */
  private static SSLContext getSSLContext() {
    SSLContext ctx = null;
    try {
      ctx = SSLContext.getInstance("SSL");
      // Null trust managers: the JVM's default trust store checks the server's certificate.
      ctx.init(null, null, new SecureRandom());
    } catch (GeneralSecurityException ex) {
      ex.printStackTrace();
    }
    return ctx;
  }


  /**
   * Exceptions from UriBuilder on a bad URL propagate to the caller.
   */
  private static URI getBaseURI(String url) {
    return UriBuilder.fromUri(url).build();
  }


  /**
   * On an I/O error the error is logged and the Properties is returned empty or partly loaded,
   * never an exception.
   */
  public static Properties getServerProperties(String systemRoot) {
    Properties prop = new Properties();
    try (FileInputStream in = new FileInputStream(systemRoot+"/server/server.properties")) {
      prop.load(in);
      return prop;
    }catch(IOException ex){
      LOG.error(ex);
      ex.printStackTrace();
    }
    return prop;
  }
  /**
   * Same as getServerProperties but rooted at the IONREPORTERMANAGERROOT environment variable; if
   * it is unset, the path starts with the text null.
   */
  public static Properties getMGCServerProperties(){
    Properties prop = new Properties();
    String IONREPORTERMANAGERROOT = System.getenv("IONREPORTERMANAGERROOT");
    try (FileInputStream in = new FileInputStream(IONREPORTERMANAGERROOT+"/server/server.properties")) {
      prop.load(in);
      return prop;
    }catch(IOException ex){
      LOG.error(ex);
      ex.printStackTrace();
    }
    return prop;
  }
  
  /**
   * Uses a new AnalysisStatusUpdateClient per call and returns its status unchanged; no properties
   * or REST endpoint are involved.
   */
  public static int writeAnalysisStatusViaJMS(AnalysisStatus as){
    int responseStatus = 0;
    LOG.info("Inside writeAnalysisStatusViaJMS...");
    AnalysisStatusUpdateClient analysisStatusUpdateClient = new AnalysisStatusUpdateClient();
    responseStatus=	analysisStatusUpdateClient.updateAnalysisStatus(as);
    
    
    return responseStatus;
  }


}
