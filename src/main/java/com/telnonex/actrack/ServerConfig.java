/*
 * Builds the set of server endpoint URLs, timeouts and a provider ID that the rest of the app
 * reads through getters. There are two sources: fixed paths resolved against a base URL, or a
 * property-list dictionary that may be downloaded and decrypted first, then parsed from a file.
 * parseConfig reads the file, looks at its leading bytes and hands off either to a SAX handler
 * that builds nested maps through a stack of ParseState objects, or to a binary-plist decoder
 * driven by the file's trailer and offset table. Both paths produce the same value types: String,
 * Long, Double, Boolean, byte[], HashMap and ArrayList. The generic getValue and getSubdict
 * getters look up keys in that map.
 */
package com.telnonex.actrack;

import android.util.Base64;

import com.telnonex.logging.Logger2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Server configuration parameters.
 * 
 */
public class ServerConfig {
  private static final Logger2 log =
    Logger2.getLogger(ServerConfig.class);

  // Parsed configuration dictionary
  private final HashMap<String, Object> config;
  
  /**
   * Element kinds the XML handler tracks, one per plist tag; None marks any unrecognised element
   * so that its end tag still pops exactly one state.
   */
  private enum PlistType { None, True, False, Key, String, Integer, Real, Dict, Array, Data };
  
  /**
   * One frame of the XML parse stack, linked to its enclosing frame through parent; a container
   * frame owns the dict or array that its children are added to, and a leaf frame collects text in
   * value.
   */
  private static class ParseState {
    final PlistType sax;
    final ParseState parent;
    String key;
    final HashMap<String, Object> dict;
    final ArrayList<Object> array;
    final StringBuilder value;
    
    ParseState(PlistType sax, ParseState parent) {
      this.sax = sax;
      this.parent = parent;
      HashMap<String, Object> dict = null;
      ArrayList<Object> array = null;
      StringBuilder value = null;
      // Only the frame types that need storage get it: containers get a collection, text-bearing
      // leaves get a buffer, and True, False and None get nothing, so touching the wrong field on
      // them would fail.
      switch (sax) {
      case Dict:
        dict = new HashMap<String, Object>();
        break;

      case Array:
        array = new ArrayList<Object>();
        break;

      case Key:
      case String:
      case Integer:
      case Real:
      case Data:
        value = new StringBuilder();
        break;

      default:
        break;
      }
      this.dict = dict;
      this.array = array;
      this.value = value;
    }
    
    /**
     * Root frame that wraps the caller's map, so entries of the top-level dict land directly in
     * the result map instead of in a fresh one.
     */
    ParseState(HashMap<String, Object> dict) {
      sax = PlistType.Dict;
      parent = null;
      this.dict = dict;
      array = null;
      value = null;
    }
    
    /**
     * Attaches a finished child value. In a dict it uses the key that the preceding key element
     * left here, then clears it; a value arriving with no key is stored under a null key. In an
     * array the key is ignored, and in any other frame the value is dropped.
     */
    void addObject(Object o) {
      switch (this.sax) {
      case Dict:
        this.dict.put(this.key, o);
        this.key = null;
        break;
        
      case Array:
        this.array.add(o);
        break;
        
      default:
        break;
      }
    }
  }
  
  // URLs
  private final URL initURL;
  private final URL uploadURL;
  private final URL downloadURL;
  private final URL updatePasswordURL;
  private final URL getMessageStringsURL;
  private final URL userUpdateURL;
  private final URL userCreateURL;
  private final URL webuiURL;
  private final URL webuinoauthURL;
  private final URL uploadEventURL;
  private final URL exportURL;
  private final URL importURL;
  /**
   * Password-reset targets are kept as strings and turned into URLs per call, because the email
   * address is appended to them; the avatar and icon fields are null unless a config file supplies
   * them.
   */
  private final String resetPasswordURL;
  private final String resetPasswordNewURL;
  private final String userAvatarURL, teamAvatarURL, namespaceIconURL;

  // Open connection timeout
  private final int connectTimeout;

  // Timeout on socket
  private final int readTimeout;
  
  // Whether an invalid server certificate is allowed
  private final boolean allowInvalidCert;
  
  // Provider identifier
  private final String providerID;
  
  /**
   * Construct server config from predefined URLs.
   * 
   * @param server
   * Base URL of CHRONOS server.
   * @param resetPasswordURL
   * URL for reset password page for forgotten password.
   * @throws MalformedURLException 
   */
  public ServerConfig(URL server, String resetPasswordURL) throws MalformedURLException {
    // Zero timeouts mean downloadConfig-style callers leave the connection defaults in place,
    // since only positive values are applied there.
    this(server, resetPasswordURL, 0, 0, false);
  }

  /**
   * Construct server config from predefined URLs.
   * 
   * @param server
   * Base URL of CHRONOS server.
   * @param resetPasswordURL
   * URL for reset password page for forgotten password.
   * @param connectTimeout
   * Timeout in milliseconds for connecting to website.
   * @param readTimeout
   * timeout in milliseconds for waiting for bytes from server.
   * @param allowInvalidCert
   * allow invalid cert
   * @throws MalformedURLException 
   */
  public ServerConfig(URL server, String resetPasswordURL,
      int connectTimeout, int readTimeout, boolean allowInvalidCert)
    throws MalformedURLException
  {
    // Each path is resolved relative to server. If the base's path ends in a slash, the path is
    // appended under it; otherwise the last segment of the base path is replaced.
    initURL = new URL(server, "v2/actrack/init");
    uploadURL = new URL(server, "v2/actrack/upload");
    downloadURL = new URL(server, "v2/actrack/fetch");
    updatePasswordURL = new URL(server, "v1/actrack/updatepassword");
    getMessageStringsURL = new URL(server, "v1/actrack/getmessagestrings");
    userUpdateURL = new URL(server, "v2/actrack/userupdate");
    userCreateURL = new URL(server, "v2/actrack/usercreate");
    webuiURL = new URL(server, "v2/actrack/webui");
    webuinoauthURL = new URL(server, "v2/actrack/webuinoauth");
    uploadEventURL = new URL(server, "v2/actrack/webuiuploadevent");
    // The export endpoint is the same path as uploadURL here.
    exportURL = new URL(server, "v2/actrack/upload");
    importURL = null;
    this.resetPasswordURL = resetPasswordURL;
    this.resetPasswordNewURL = resetPasswordURL;
    userAvatarURL = null;
    teamAvatarURL = null;
    namespaceIconURL = null;
    this.connectTimeout = connectTimeout;
    this.readTimeout = readTimeout;
    this.allowInvalidCert = allowInvalidCert;
    // No dictionary exists for this instance, so getValue and the subdict lookups return null.
    // getEmailPrefsURL reads config directly and needs an instance built from a file.
    config = null;
    // Fixed default provider ID, also used by the file-based constructors when the
    // AndroidParameters subdict has no ActrackProviderID.
    providerID = "CHRONOS";
  }
  
  public ServerConfig(URL serverLocator, File configFile, String key)
    throws IOException, ParserConfigurationException, SAXException
  {
    this(serverLocator, configFile, key, 0, 0, false);
  }
  
  /**
   * Construct server config by downloading and parsing file.
   * 
   * @param serverLocator
   * URL of config file on server.
   * @param configFile
   * Name of config file
   * @param key
   * Key for decoding configuration
   * @param connectTimeout
   * Timeout in milliseconds for connecting to website.
   * @param readTimeout
   * timeout in milliseconds for waiting for bytes from server.
   * @param allowInvalidCert
   * allow invalid cert
   * @throws IOException 
   * @throws SAXException 
   * @throws ParserConfigurationException 
   */
  public ServerConfig(URL serverLocator, File configFile, String key,
      int connectTimeout, int readTimeout, boolean allowInvalidCert)
    throws IOException, ParserConfigurationException, SAXException
  {
    // downloadConfig swallows its own failures and leaves configFile untouched, so parsing then
    // reads whatever copy was already on disk. It throws from here only if the file is missing or
    // cannot be read.
    downloadConfig(serverLocator, configFile, key, connectTimeout, readTimeout);
    config = parseConfig(configFile);
    
    for (String k : config.keySet()) {
      log.debug(k + "=" + getValue(k));
    }
    
    // Where two keys are given, the first one present wins. These required endpoints must exist as
    // strings, or construction fails when the URL is built.
    initURL = new URL((String) getValue("MuvServerInitialHelloURL", "ActrackServerInitialHelloURL"));
    uploadURL = new URL((String) getValue("MuvServerUploadURL", "ActrackServerUploadURL"));
    // Optional endpoints become null when their key is absent rather than failing construction.
    String s = getString("ActrackServerFetchURL");
    if (s != null) {
      downloadURL = new URL(s);
    } else {
      downloadURL = null;
    }
    updatePasswordURL = new URL((String) getValue("MuvServerPasswordChangeURL", "ActrackServerPasswordChangeURL"));
    getMessageStringsURL = null;
    userUpdateURL = new URL((String) getValue("MuvServerUserUpdateURL", "ActrackServerUserUpdateURL"));
    userCreateURL = new URL((String) getValue("MuvServerUserCreateURL", "ActrackServerUserCreateURL"));
    webuiURL = new URL((String) getValue("MuvServerDownloadURL", "ActrackServerDownloadURL"));
    s = getString("ActrackServerWebNoAuthURL");
    if (s != null) {
      webuinoauthURL = new URL(s);
    } else {
      webuinoauthURL = null;
    }
    s = getString("ActrackServerUploadEventURL");
    uploadEventURL =  s != null ? new URL(s) : null;
    s = getString("ActrackServerUploadURL");
    if (s != null) {
      exportURL = new URL(s);
    } else {
      exportURL = null;
    }
    importURL = null;
    // User resets by visiting webpage
    resetPasswordURL = (String) getValue("ActrackServerForgotPassword");
    // Unlike resetPasswordURL, this key is optional, and the field stays null if it is missing.
    resetPasswordNewURL = getString("ActrackResetPasswordUrlRelease");
    userAvatarURL = getString("MuvUserAvatarURL", "ActrackUserAvatarURL");
    teamAvatarURL = getString("MuvTeamAvatarURL", "ActrackTeamAvatarURL");
    namespaceIconURL = getString("MuvNamespaceIconURL", "ActrackNamespaceIconURL");
    // Lookup order for each timeout: top-level key, then the same key inside AndroidParameters,
    // then the constructor argument. For example, with no top-level value and a subdict value of
    // 5000, the result is 5000; with neither, it is the argument.
    this.connectTimeout = getInt("ActrackConnectTimeout", getSubdictInt("ActrackConnectTimeout", connectTimeout, "AndroidParameters"));
    this.readTimeout = getInt("ActrackReadTimeout", getSubdictInt("ActrackReadTimeout", readTimeout, "AndroidParameters"));
    // In this constructor the certificate flag comes only from the caller; the file-only
    // constructor reads it from the config instead.
    this.allowInvalidCert = allowInvalidCert;
    s = getSubdictString("ActrackProviderID", "AndroidParameters");
    providerID = s != null ? s : "CHRONOS";
  }
  
  /**
   * Same mapping as the download constructor, but it reads an existing file. The timeout fallback
   * is 2000 ms, and ActrackAllowInvalidCert in the file defaults to false.
   */
  public ServerConfig(File configFile)
    throws IOException, ParserConfigurationException, SAXException
  {
    config = parseConfig(configFile);
    
    for (String k : config.keySet()) {
      log.debug(k + "=" + getValue(k));
    }
    
    initURL = new URL((String) getValue("MuvServerInitialHelloURL", "ActrackServerInitialHelloURL"));
    uploadURL = new URL((String) getValue("MuvServerUploadURL", "ActrackServerUploadURL"));
    String s = getString("ActrackServerFetchURL");
    if (s != null) {
      downloadURL = new URL(s);
    } else {
      downloadURL = null;
    }
    updatePasswordURL = new URL((String) getValue("MuvServerPasswordChangeURL", "ActrackServerPasswordChangeURL"));
    getMessageStringsURL = null;
    userUpdateURL = new URL((String) getValue("MuvServerUserUpdateURL", "ActrackServerUserUpdateURL"));
    userCreateURL = new URL((String) getValue("MuvServerUserCreateURL", "ActrackServerUserCreateURL"));
    webuiURL = new URL((String) getValue("MuvServerDownloadURL", "ActrackServerDownloadURL"));
    s = getString("ActrackServerWebNoAuthURL");
    if (s != null) {
      webuinoauthURL = new URL(s);
    } else {
      webuinoauthURL = null;
    }
    s = getString("ActrackServerUploadEventURL");
    uploadEventURL =  s != null ? new URL(s) : null;
    s = getString("ActrackServerUploadURL");
    if (s != null) {
      exportURL = new URL(s);
    } else {
      exportURL = null;
    }
    importURL = null;
    // User resets by visiting webpage
    resetPasswordURL = (String) getValue("ActrackServerForgotPassword");
    resetPasswordNewURL = getString("ActrackResetPasswordUrlRelease");
    userAvatarURL = getString("MuvUserAvatarURL", "ActrackUserAvatarURL");
    teamAvatarURL = getString("MuvTeamAvatarURL", "ActrackTeamAvatarURL");
    namespaceIconURL = getString("MuvNamespaceIconURL", "ActrackNamespaceIconURL");
    this.connectTimeout = getInt("ActrackConnectTimeout", getSubdictInt("ActrackConnectTimeout", 2000, "AndroidParameters"));
    this.readTimeout = getInt("ActrackReadTimeout", getSubdictInt("ActrackReadTimeout", 2000, "AndroidParameters"));
    this.allowInvalidCert = getBool("ActrackAllowInvalidCert", false);
    s = getSubdictString("ActrackProviderID", "AndroidParameters");
    providerID = s != null ? s : "CHRONOS";
  }
  
  /**
   * Checks names in order and returns the value of the first key present. It returns null when
   * none is present or when this instance has no parsed config.
   */
  public Object getValue(String... names) {
    if (config == null) return null;
    for (String s : names) {
      if (config.containsKey(s)) {
        return config.get(s);
      }
    }
    return null;
  }
  
  public String getString(String... names) {
    return (String)getValue(names);
  }
  
  /**
   * Both parsers store plist integers as Long and reals as Double, so any Number is accepted. A
   * real such as 2.5 comes back as 2, and a missing or non-numeric value gives def.
   */
  public long getLong(String name, long def) {
    Object value = getValue(name);
    if (value == null || !(value instanceof Number)) return def;
    return ((Number)value).longValue();
  }
  
  /**
   * Narrows the long by a plain cast, so values outside the int range wrap instead of clamping.
   */
  public int getInt(String name, long def) {
    return (int)getLong(name, def);
  }
  
  public boolean getBool(String name, boolean def) {
    Object value = getValue(name);
    if (value == null || !(value instanceof Boolean)) return def;
    return (Boolean)value;
  }

  /**
   * Walks path one nested dict at a time from the top-level map. Once a step is missing, dict
   * stays null for the remaining steps and the result is null. An empty path looks name up in the
   * top-level map.
   */
  public Object getSubdictValue(String name, String... path) {
    @SuppressWarnings("unchecked")
    HashMap<String,Object> dict = config;
    for (String s : path) {
      if (dict != null) {
        // Every step along path must hold a dictionary; any other value type fails on this cast.
        dict = (HashMap<String,Object>)dict.get(s);
      }
    }
    if (dict == null) return null;
    return dict.get(name);
  }
  
  public String getSubdictString(String name, String... path) {
    return (String)getSubdictValue(name, path);
  }
  
  public long getSubdictLong(String name, long def, String... path) {
    Object value = getSubdictValue(name, path);
    if (value == null || !(value instanceof Number)) return def;
    return ((Number)value).longValue();
  }
  
  public int getSubdictInt(String name, int def, String... path) {
    Object value = getSubdictValue(name, path);
    if (value == null || !(value instanceof Number)) return def;
    return ((Number)value).intValue();
  }
  
  public boolean getSubdictBool(String name, boolean def, String... path) {
    Object value = getSubdictValue(name, path);
    if (value == null || !(value instanceof Boolean)) return def;
    return (Boolean)value;
  }
  
  /**
   * Fetches the encrypted config from serverLocator, decrypts it while streaming, and writes it to
   * a temp file in configFile's directory. It replaces configFile only after the whole body has
   * been written, so a partial download never overwrites the previous copy.
   */
  private static void downloadConfig(URL serverLocator, File configFile, String key,
      int connectTimeout, int readTimeout)
    throws IOException {
    File tmpFile = File.createTempFile("actrack", "tmp", configFile.getParentFile());
    boolean success = false;
    try {
      // The key string is read as hex, two characters per byte; for example, "0a1b" gives bytes 10
      // and 27. A trailing odd character is ignored because the length is halved with integer
      // division.
      byte[] k = new byte[key.length()/2];
      for (int i=0;i<k.length;i++) {
        int i2 = i*2;
        k[i] = (byte)Integer.parseInt(key.substring(i2,i2+2), 16);
      }
      Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
      SecretKeySpec ks = new SecretKeySpec(k, "DES");
      c.init(Cipher.DECRYPT_MODE, ks);
      
      URLConnection conn = serverLocator.openConnection();
      if (connectTimeout > 0) {
        conn.setConnectTimeout(connectTimeout);
      }
      if (readTimeout > 0) {
        conn.setReadTimeout(readTimeout);
      }
      // CipherInputStream decrypts as bytes are read and strips the padding at the end of the
      // stream, so the temp file receives only plaintext.
      CipherInputStream in = new CipherInputStream(conn.getInputStream(), c);
      try {
        FileOutputStream out = new FileOutputStream(tmpFile);
        try {
          byte[] buf = new byte[2048];
          int l;
          while ((l = in.read(buf)) >= 0) {
            out.write(buf, 0, l);
          }
        } finally {
          out.close();
        }
      } finally {
        in.close();
      }
      // success turns true only when the rename succeeds; every other outcome, including an
      // exception, deletes the temp file in the finally block.
      success = tmpFile.renameTo( configFile );
    }
    catch(Exception e) {
      // Failures are printed rather than rethrown, so callers proceed with any existing config
      // file.
      e.printStackTrace();
    }
    finally {
      if (!success) tmpFile.delete();
    }
  }

  /**
   * Reads the whole file into memory, then picks the parser by its leading bytes: an XML
   * declaration goes to the SAX parser, the binary plist magic goes to parseBPList, and anything
   * else is rejected with an IOException.
   */
  private static HashMap<String, Object> parseConfig(File configFile)
    throws IOException, ParserConfigurationException, SAXException
  {
    FileInputStream in = new FileInputStream(configFile);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      byte[] buf = new byte[2048];
      int l;
      while ((l = in.read(buf)) >= 0) {
        out.write(buf, 0, l);
      }
    } finally {
      in.close();
    }
    byte[] b = out.toByteArray();
    if (b[0] == '<' && b[1] == '?' && b[2] == 'x' && b[3] == 'm' && b[4] == 'l') {
      return parseXML(new ByteArrayInputStream(b));
    } else if (
        b[0] == 'b' && b[1] == 'p' && b[2] == 'l' && b[3] == 'i' && b[4] == 's' && b[5] == 't' && b[6] == '0' && b[7] == '0') {
      return parseBPList(b);
    } else {
      // Invalid config file
      throw new IOException("Invalid config file");
    }
  }

  /**
   * Parses an XML plist into a map. Only a top-level dict is captured into m; a top-level array or
   * other value is built and then discarded, which leaves m empty.
   */
  private static HashMap<String, Object> parseXML(InputStream in)
    throws IOException, ParserConfigurationException, SAXException
  {
    final HashMap<String, Object> m = new HashMap<String, Object>();

    SAXParserFactory factory = SAXParserFactory.newInstance();
    // The handler matches element local names, which a parser reports only when namespace-aware.
    factory.setNamespaceAware(true);
    // External entity loading is turned off where the parser supports these features; parsers that
    // reject them are used with their defaults.
    try {
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (Exception e) {
      // Parser does not support these features
    }
    SAXParser parser = factory.newSAXParser();
    // Each start tag pushes a ParseState and each end tag pops one and hands its finished value to
    // the new top frame, so the frames must stay balanced with the tags.
    parser.parse(in, new DefaultHandler() {
      private ParseState state = null;
      
      @Override
      public void startElement(String uri, String lname, String qname,
          Attributes attrs) {
        if ("key".equals(lname)) {
          state = new ParseState(PlistType.Key, state);
        } else if ("string".equals(lname)) {
          state = new ParseState(PlistType.String, state);
        } else if ("integer".equals(lname)) {
          state = new ParseState(PlistType.Integer, state);
        } else if ("real".equals(lname)) {
          state = new ParseState(PlistType.Real, state);
        } else if ("data".equals(lname)) {
          state = new ParseState(PlistType.Data, state);
        } else if ("true".equals(lname)) {
          state = new ParseState(PlistType.True, state);
        } else if ("false".equals(lname)) {
          state = new ParseState(PlistType.False, state);
        } else if ("dict".equals(lname)) {
          // The first dict seen becomes the root frame over m; later dicts get their own maps,
          // which are added to their parent when they close.
          if (state == null) {
            state = new ParseState(m);
          } else {
            state = new ParseState(PlistType.Dict, state);
          }
        } else if ("array".equals(lname)) {
          state = new ParseState(PlistType.Array, state);
        } else if (!"plist".equals(lname)) {
          state = new ParseState(PlistType.None, state);
        }
      }
      
      @Override
      public void characters(char[] ch, int start, int length) {
        // Text can arrive in several chunks per element, so only leaf frames with a buffer append
        // it; whitespace between container children is dropped.
        if (state == null) return;
        switch (state.sax) {
        case Key:
        case String:
        case Integer:
        case Real:
        case Data:
          state.value.append(ch, start, length);
          break;
          
        default:
          break;

        }
      }
      
      @Override
      public void endElement(String uri, String lname, String qname) {
        ParseState st = state;
        if (st == null) return;
        // Popping to null means the root frame has just closed; its map is already m, so nothing
        // more is added.
        state = st.parent;
        if (state == null) return;
        switch (st.sax) {
        case Key:
          // A key's text is parked on the enclosing dict until the next value closes and addObject
          // consumes it.
          state.key = st.value.toString();
          break;
          
        case String:
          state.addObject(st.value.toString());
          break;
          
        case Integer:
          // Integers become Long and reals Double, matching the types the binary decoder produces,
          // so getLong and getVersion treat both formats alike.
          state.addObject(new Long(st.value.toString()));
          break;
          
        case Real:
          state.addObject(new Double(st.value.toString()));
          break;
          
        case Data:
          byte[] b = Base64.decode(st.value.toString(), Base64.DEFAULT);
          state.addObject(b);
          break;
          
        case Dict:
          state.addObject(st.dict);
          break;
          
        case Array:
          state.addObject(st.array);
          break;
          
        case True:
          state.addObject(Boolean.TRUE);
          break;
          
        case False:
          state.addObject(Boolean.FALSE);
          break;
          
        default:
          break;
        }
      }
    });
    return m;
  }
  
  // Decode bytes from a binary plist file into a config
  private static HashMap<String, Object> parseBPList(byte[] b) throws UnsupportedEncodingException {
    // The last 32 bytes of a binary plist form its trailer. Byte 6 gives the width of offset-table
    // entries, byte 7 the width of object references, and the following three 8-byte fields give
    // the object count, the top object and the offset-table position. All are read big-endian and
    // truncated to int.
    int offsetIntSize = bplistInt(b, b.length-32+6, b.length-32+7);
    int objectRefSize = bplistInt(b, b.length-32+7, b.length-32+8);
    int numObjects = bplistInt(b, b.length-32+8, b.length-32+16);
    int topObject = bplistInt(b, b.length-32+16, b.length-32+24);
    int offsetTableOffset = bplistInt(b, b.length-32+24, b.length-32+32);
    
    // The offset table maps each object number to its byte position. For example, with 1-byte
    // entries and 3 objects, three consecutive bytes starting at offsetTableOffset are read.
    int[] offsets = new int[numObjects];
    for (int i=0;i<offsets.length;i++) {
      offsets[i] = bplistInt(b, offsetTableOffset+i*offsetIntSize, offsetTableOffset+(i+1)*offsetIntSize);
    }
    
    // The top object is decoded as a dict without checking its marker type.
    return bplistDict(b, offsets, objectRefSize, topObject);
  }
  
  /**
   * Reads bytes [start, end) as an unsigned big-endian number; bytes 0x01, 0x02 give 1 and then (1
   * << 8) | 2 = 258. More than four bytes overflow an int, which is why bplistLong exists.
   */
  private static int bplistInt(byte[] b, int start, int end) {
    int n = 0;
    while (start < end) {
      n = (n << 8) | (b[start] & 0xff);
      ++start;
    }
    return n;
  }
  
  private static long bplistLong(byte[] b, int start, int end) {
    long n = 0;
    while (start < end) {
      n = (n << 8) | (b[start] & 0xff);
      ++start;
    }
    return n;
  }
  
  /**
   * A payload of 4 bytes or fewer is read as float bits, and anything longer as double bits.
   */
  private static double bplistReal(byte[] b, int start, int end) {
    int len = end-start;
    if (len <= 4) {
      return Float.intBitsToFloat(bplistInt(b, start, end));
    } else {
      return Double.longBitsToDouble(bplistLong(b, start, end));
    }
  }
  
  /**
   * Decodes one object by number. The high nibble of the marker byte selects the type, and the low
   * nibble carries either a size exponent or a count. Dictionaries and arrays recurse through
   * here, and any marker type not handled below ends in AssertionError.
   */
  private static Object bplistObject(byte[] b, int[] offsets, int objectRefSize, int objectRef)
    throws UnsupportedEncodingException
  {
    int offset = offsets[objectRef];
    // The byte is sign-extended, so a marker such as 0xd1 becomes negative; masking with 0xf0
    // still yields 0xd0, so the type switch is unaffected.
    int marker = b[offset];
    switch (marker & 0xf0) {
    case 0x00:
      switch (marker) {
      case 0x08: return Boolean.FALSE;
      case 0x09: return Boolean.TRUE;
      default: break;
      }
      break;
      
      // Integer
    case 0x10:
      // The low nibble is log2 of the byte count: marker 0x12 means 4 bytes after the marker, 0x13
      // means 8.
      return bplistLong(b, offset+1, offset+1+(1 << (marker & 0xf)));
      
      // Real
    case 0x20:
      // Marker 0x22 gives a 4-byte float and 0x23 an 8-byte double, which bplistReal selects by
      // length.
      return bplistReal(b, offset+1, offset+1+(1 << (marker & 0xf)));
      
      // 0x30 Date is not supported
      
      // Binary data
    case 0x40:
    {
      // A count nibble of 15 means the real count follows as an integer object. Its own marker's
      // low nibble gives the width: for a following byte 0x10, the width is 1 byte, the count is
      // at offset+2, and the data starts at offset+3 (cvrt_offset 1 + 1 + 1).
      int datalen = marker & 0x0f;
      int cvrt_offset = 1;
      if (datalen == 15) {
        int next_int = b[offset + 1] & 0xff;
        cvrt_offset += (1 << (next_int & 0x0f)) + 1;
        datalen = bplistInt(b, offset + 2, offset + (1 << (next_int & 0x0f)) + 2);
      }
      byte[] o = new byte[datalen];
      System.arraycopy(b, offset+cvrt_offset, o, 0, datalen);
      return o;
    }

      // ASCII string
    case 0x50:
    {
      int datalen = marker & 0x0f;
      int cvrt_offset = 1;
      if (datalen == 15) {
        int next_int = b[offset + 1] & 0xff;
        cvrt_offset += (1 << (next_int & 0x0f)) + 1;
        datalen = bplistInt(b, offset + 2, offset + (1 << (next_int & 0x0f)) + 2);
      }
      return new String(b, offset+cvrt_offset, datalen, "ASCII");
    }

      // UTF16 string
    case 0x60:
    {
      int datalen = marker & 0x0f;
      int cvrt_offset = 1;
      if (datalen == 15) {
        int next_int = b[offset + 1] & 0xff;
        cvrt_offset += (1 << (next_int & 0x0f)) + 1;
        datalen = bplistInt(b, offset + 2, offset + (1 << (next_int & 0x0f)) + 2);
      }
      // The count is in UTF-16 code units, so the byte length is twice it: 3 units read 6 bytes.
      return new String(b, offset+cvrt_offset, datalen*2, "UTF-16BE");
    }
      
      // Array
    case 0xa0:
    {
      ArrayList<Object> o = new ArrayList<Object>();
      int datalen = marker & 0x0f;
      int cvrt_offset = 1;
      if (datalen == 15) {
        int next_int = b[offset + 1] & 0xff;
        cvrt_offset += (1 << (next_int & 0x0f)) + 1;
        datalen = bplistInt(b, offset + 2, offset + (1 << (next_int & 0x0f)) + 2);
      }
      // Element references are objectRefSize bytes each and are laid out back to back after the
      // marker and any extended count.
      for (int i = 0; i < datalen; ++i) {
        int ref = bplistInt(b,
            offset + cvrt_offset + i * objectRefSize,
            offset + cvrt_offset + (i + 1) * objectRefSize);
        Object v = bplistObject(b, offsets, objectRefSize, ref);
        o.add(v);
      }
      return o;
    }
    
      // Dictionary
    case 0xd0:
      return bplistDict(b, offsets, objectRefSize, objectRef);
    }
    // Reached by null or fill markers in the 0x00 group and by dates or any other unhandled type.
    throw new AssertionError();
  }
  
  /**
   * Decodes a dictionary object. After the marker and any extended count come all key references,
   * followed by all value references in the same order.
   */
  private static HashMap<String, Object> bplistDict(byte[] b, int[] offsets, int objectRefSize, int dictRef)
    throws UnsupportedEncodingException
  {
    HashMap<String, Object> o = new HashMap<String, Object>();
    int offset = offsets[dictRef];
    int b0 = b[offset];
    int datalen = b[offset] & 0x0f;
    int cvrt_offset = 1;
    // The extended-count handling matches bplistObject, so the references start at offset +
    // cvrt_offset.
    if (datalen == 15) {
      int next_int = b[offset + 1] & 0xff;
      cvrt_offset += (1 << (next_int & 0x0f)) + 1;
      datalen = bplistInt(b, offset + 2, offset + (1 << (next_int & 0x0f)) + 2);
    }
    offset += cvrt_offset;
    for (int i = 0; i < datalen; ++i) {
      int keyRef = bplistInt(b,
          offset + i * objectRefSize,
          offset + (i + 1) * objectRefSize);
      // With 2 entries and 1-byte references, the keys sit at positions 0 and 1 and the values at
      // 2 and 3, so entry i's value is datalen references after its key.
      int valueRef = bplistInt(b,
          offset + (i + datalen) * objectRefSize,
          offset + (i + datalen + 1) * objectRefSize);
      // Keys must decode to strings; any other key type fails this cast.
      Object key = (String) bplistObject(b, offsets, objectRefSize, keyRef);
      Object value = bplistObject(b, offsets, objectRefSize, valueRef);
      o.put((String)key, value);
    }
    return o;
  }
  
  public long getVersion() {
    // Expects a Long, which both parsers produce for plist integers; a missing key, or no config
    // at all, reports -1.
    Long version = (Long)getValue("ConfigFileVersion");
    if (version == null) return -1L;
    return version;
  }
  
  public URL getInitURL() {
    return initURL;
  }
  
  public URL getUploadURL() {
    return uploadURL;
  }
  
  public URL getDownloadURL() {
    return downloadURL;
  }
  
  public URL getUpdatePasswordURL() {
    return updatePasswordURL;
  }
  
  public URL getGetMessageStringsURL() {
    return getMessageStringsURL;
  }

  public URL getUserUpdateURL() {
    return userUpdateURL;
  }
  
  public URL getUserCreateURL() {
    return userCreateURL;
  }
  
  public URL getWebuiURL() {
    return webuiURL;
  }
  
  public URL getWebuinoauthURL() {
    return webuinoauthURL;
  }
  
  public URL getUploadEventURL() {
    return uploadEventURL;
  }
  
  public URL getExportURL() {
    return exportURL;
  }
  
  public URL getImportURL() {
    return importURL;
  }
  
  public URL getResetPasswordURL(String emailAddr) throws UnsupportedEncodingException, MalformedURLException {
    return new URL(resetPasswordURL +
        URLEncoder.encode(emailAddr, "UTF-8"));
  }
  
  public URL getResetPasswordNewURL() throws MalformedURLException {
    return new URL(resetPasswordNewURL);
  }
  
  /**
   * Adds fixed query parameters to the new-style reset page, with the address form-encoded as in
   * getResetPasswordURL.
   */
  public URL getResetPasswordNewURL(String emailAddr) throws UnsupportedEncodingException, MalformedURLException {
    return new URL(resetPasswordNewURL + "?app=true&email=" +
        URLEncoder.encode(emailAddr, "UTF-8"));
  }
  
  public int getConnectTimeout() {
    return connectTimeout;
  }
  
  public int getReadTimeout() {
    return readTimeout;
  }
  
  public boolean getAllowInvalidCert() {
    return allowInvalidCert;
  }
  
  /**
   * Inserts a "?" unless userAgent already starts with one, so "x=1" and "?x=1" both give the same
   * query. The key must be present in a parsed config.
   */
  public URL getEmailPrefsURL(String userAgent) throws MalformedURLException {
    return new URL(
      config.get("UrlEmailPrefs").toString() +
      (userAgent.startsWith("?") ? "" : "?") +
      userAgent);
  }
  
  public String getProviderID() {
    return providerID;
  }

}
