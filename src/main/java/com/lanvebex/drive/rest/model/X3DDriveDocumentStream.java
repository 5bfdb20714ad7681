/*
 * Loads one drive document's stream metadata inside a transaction and reports it as JSON, and for
 * CAD assemblies also works out which dependent files must be checked out. get stores the physical
 * id and stream id from the request map, then _get opens the document node, reads its file name,
 * checksum and client-modified stamp, and, when the extension marks an assembly, expands the CAD
 * file. The results sit in instance fields that getJson serialises and getCheckoutInfo reads, so
 * getCheckoutInfo only reflects an assembly after get has run on the same object. Assemblies with
 * at least one dependency are reported as a zip.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.ENOCsm.interfaces.X3DENOIRest;
import com.lanvebex.drive.model.itf.IX3DDriveFolder;
import com.lanvebex.drive.model.itf.IX3DDriveNode;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.itf.XDriveCADException;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;
import com.lanvebex.enocommon.services.ENOCSSearchServices;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

class X3DDriveDocumentStream extends ENODriveDownloadCAD implements X3DENOIRest {

  private Context _context = null;
  protected static XLogger _log = XLoggerFactory.getXLogger(X3DDriveDocumentStream.class);
  
  private String _physicalid = null;
  private String _modified = null;
  private String _streamid = null;
  private String _filename = null;
  private String _filetype = null;
  private String _projectionfilename = null;
  private String _filewatermarkstamp = null;
  private int _nbDependencies = 0;
  private boolean isAssembly = Boolean.FALSE;
  private boolean isRootPlayable = Boolean.FALSE;
  /**
   * Result of expandCADFile, read by position: 0 holds a map of expanded objects, 3 a folder id, 4
   * the modified stamp and 5 the dependency count as an Integer; it stays null for non-assemblies
   * and when a root-playable expansion fails.
   */
  private Object[] expandObjects = null;

  /**
   * The string fields start empty rather than null so getJson can always add them, since the JSON
   * builder rejects null values.
   */
  public X3DDriveDocumentStream(Context context) {
    super(context);
    _context = context;
    
    _physicalid = "";
    _modified = "";
    _streamid = "";
    _filename = "";
    _filetype = "";
    _projectionfilename = "";
    _filewatermarkstamp = "";
  }

  @Override
  public void setInformations(@SuppressWarnings("rawtypes") Map map) {
    // Missing keys fall back to empty strings.
    _physicalid = (String) map.getOrDefault("physicalid", "");
    _streamid = (String) map.getOrDefault("streamId", "");
  }
  
  @Override
  public X3DENOIJsonObj get(@SuppressWarnings("rawtypes") Map map) throws MatrixException {
    setInformations(map);
    
    boolean isTransStarted = Boolean.FALSE;
    try {
      // A transaction is started only when none is active, and only a transaction started here is
      // committed or aborted, so a caller's outer transaction stays under the caller's control.
      isTransStarted = !_context.isTransactionActive();
      if (isTransStarted) {
        _context.start(false);
      }
      
      X3DENOIJsonObj res = _get(map);
      if (null == res) {
        if (isTransStarted) {
          ENODriveServices.abortTransaction(_context);
        }
        return null;
      }
      
      if (isTransStarted) {
        _context.commit();
      }
      // Returns this rather than res; _get also returns this, so both are the same object.
      return this;
    } catch (XDriveCADException e) {
      _log.error("Fail to get infos", e);
      
      if (isTransStarted) {
        ENODriveServices.abortTransaction(_context);

      }
      throw e;
    }
    catch (Exception e){
       _log.error("Fail to get infos",e);
      if (isTransStarted) 
      	ENODriveServices.abortTransaction(_context);
     	return null;
	}
  }
  private X3DENOIJsonObj _get(@SuppressWarnings("rawtypes") Map map) throws Exception {
    IX3DDriveNodeFactory factory = X3DDriveFactoryService.getNodeFactory();
    IX3DDriveNode driveDocument = factory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVECONTENT, _physicalid);
    driveDocument.open(_context);
	
    // The selectables are fetched in one getInfo call and read back from the returned map under
    // the same strings.
    StringList attributesToLoad = new StringList();
    attributesToLoad.add("attribute[Client Modified]");
    attributesToLoad.add("format[generic].file.name");
    attributesToLoad.add("format[generic].file.checksum");
    attributesToLoad.add("attribute[Extension]");

    Map attributes = driveDocument.getInfo(_context, attributesToLoad);

    String filename = (String) attributes.get("format[generic].file.name");
    Integer nbDependencies = Integer.valueOf(0);

    String extension = "";
        // The extension is the text after the last dot, lowercased with the context locale:
        // "Part.SLDASM" gives "sldasm" and "README" gives "".
        int dotIndex = filename.lastIndexOf('.');
        extension = (dotIndex == -1) ? "" : filename.substring(dotIndex + 1).toLowerCase(_context.getLocale());
    // Assemblies?
    isAssembly = ENODriveServices.isAssembly(extension);
    isRootPlayable = ENODriveServices.isRootPlayable(extension);
    if (isAssembly) {
        X3DDriveCADServices ecs = new X3DDriveCADServices(new ENOCSSearchServices(_context));
        // Root-playable assemblies are expanded with "force" and a failure is only logged, leaving
        // expandObjects null so the document is handled as a single file; other assemblies use
        // "true" and a failure propagates to get.
        if(isRootPlayable){
           try{
           // Expand the CAD file and index everything if necessary
           expandObjects = ecs.expandCADFile(_physicalid, filename, "force");  
            }
           catch(Exception e){
             _log.info("Not indexed at all");
           }
       }
        else{
            // Expand the CAD file and index everything if necessary
            expandObjects = ecs.expandCADFile(_physicalid, filename, "true");
        }
    }    

    // With an expansion result, the stamp and dependency count come from it; otherwise the Client
    // Modified attribute and zero are used.
    String modifyCESStamp = (expandObjects != null) ? (String) expandObjects[4] : (String) attributes.get("attribute[Client Modified]");
    nbDependencies = (expandObjects != null) ? (Integer) expandObjects[5] : Integer.valueOf(0);
    // An assembly with 3 dependencies gets filetype "zip" and projection name "download.zip"; one
    // with 0 dependencies keeps its own extension and file name.
    boolean toZipped = (isAssembly && 0 < nbDependencies.intValue());
        
    _modified = modifyCESStamp;
    _filename = filename;
    _filetype = (toZipped) ? "zip" : extension;
    _projectionfilename = (toZipped) ? "download.zip" : filename;
    _filewatermarkstamp = (String) attributes.get("format[generic].file.checksum");
    _nbDependencies = nbDependencies.intValue();

    return this;
  }
  
  /**
   * Special overload of the getCheckoutInfo method that understands assemblies.
   * @return  Map<String, String[]>
   * @throws MatrixException 
   */
  public Map<String, String[]> getCheckoutInfo() throws MatrixException {

    Map mapResult = new HashMap();
    HashMap expandedObjects = new HashMap();
    Map objectNames = new HashMap();
    // Without an expansion result, a single-file result is built; it carries no "paths" entry, so
    // the paths array returned is null, and objectNames stays empty.
    if (!isAssembly || expandObjects == null) {
      // Not an assembly: the document itself is the only file to check out
      mapResult.put("objectids", new String[]{_physicalid});
      mapResult.put("filenames", new String[]{_filename});
      mapResult.put("formats", new String[]{"generic"});
      mapResult.put("locks", new String[]{"false"});
    } else {

      IX3DDriveNodeFactory factory = X3DDriveFactoryService.getNodeFactory();
      // Given the GML topology of an assembly, we need to determine which files are dependencies of other files
      objectNames = (HashMap) expandObjects[0];
      String folderID = (String) expandObjects[3];
      // Each value of the expanded-object map is itself a Map.Entry keyed by physical id; gml
      // files keep the entry's value, while other types store an empty string.
      for (Iterator it = objectNames.values().iterator(); it.hasNext();) {
        Map.Entry mapEntry = (Map.Entry)it.next();
        if (_filetype.equalsIgnoreCase("gml")) {
          expandedObjects.put((String)mapEntry.getKey(), (String)mapEntry.getValue());
        }
        else {
          expandedObjects.put((String)mapEntry.getKey(), "");
        }
      }
      // For gml, the whole folder named by the expansion is expanded (DSROOT is mapped to the real
      // root folder id) and filtered below; other types build the file list directly from the
      // expanded objects.
      if(_filetype.equalsIgnoreCase("gml")){        
          if("DSROOT".equalsIgnoreCase(folderID)){
            folderID= ENODriveServices.getRootFolderID(_context);
          }
          IX3DDriveFolder folder = (IX3DDriveFolder) factory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEFOLDER, folderID);
          folder.open(_context);
          mapResult = (HashMap) expandAllFolder(folder);
      }
      else{
          mapResult = getCheckoutFiles(expandedObjects);
      }
    }
   
    String[] objectids = (String[])mapResult.get("objectids");
    String[] filenames = (String[])mapResult.get("filenames");
    String[] formats = (String[])mapResult.get("formats");
    String[] paths = (String[])mapResult.get("paths");
    String[] locks = (String[]) mapResult.get("locks");
    
    // These arrays are sized to the number of expanded objects; in the gml branch any slots past
    // cnt stay null if fewer folder files match.
    String[] objectidsNeeded = new String[objectNames.size()];
    String[] filenamesNeeded = new String[objectNames.size()];
    String[] formatsNeeded = new String[objectNames.size()];
    String[] pathsNeeded = new String[objectNames.size()];
    String[] locksNeeded = new String[objectNames.size()];
   
    int cnt = 0;
    // Only folder files whose physical id is among the expanded objects are kept, copying the
    // parallel arrays at the same index so they stay aligned.
    if (_filetype.equalsIgnoreCase("gml")) {
      String physicalidArry[] = (String[]) mapResult.get("physicalid");
    String[] folderNameArray = (String[]) mapResult.get("FolderName");
    String folderName = folderNameArray[0];
    for (int i = 0; i < physicalidArry.length; i++) {
        if (expandedObjects.containsKey(physicalidArry[i])) {
          objectidsNeeded[cnt] = objectids[i];
          filenamesNeeded[cnt] = filenames[i];
          formatsNeeded [cnt] = formats[i];
          pathsNeeded[cnt] = paths[i];
          // Paths become relative to the expanded folder: with folder "Asm", "Asm/sub" becomes
          // "sub", "Asm" becomes "" and any other path is kept.
          if(paths[i].startsWith(folderName + "/")){
            pathsNeeded[cnt] = pathsNeeded[cnt].substring(folderName.length() + 1);
          }else if(paths[i].equals(folderName)){
            pathsNeeded[cnt] = "";
          }
          locksNeeded[cnt] = locks[i];
          cnt++;
        }
      }
      }
    else {
      // Non-gml results pass through unchanged.
      objectidsNeeded = objectids;
      filenamesNeeded = filenames;
      formatsNeeded = formats;
      pathsNeeded = paths;
      locksNeeded = locks;
    }
    Map finalResult = new HashMap();
    finalResult.put("objectids",objectidsNeeded);
    finalResult.put("filenames",filenamesNeeded);
    finalResult.put("formats",formatsNeeded);
    finalResult.put("paths",pathsNeeded);
    finalResult.put("locks",locksNeeded);
    return finalResult;
  }
  
  /**
   * Creating, editing and removing are not handled by this resource: these return null or false
   * without doing anything.
   */
  @Override
  public String add(@SuppressWarnings("rawtypes") Map map) throws MatrixException {
      return null;
  }

  @Override
  public boolean edit(@SuppressWarnings("rawtypes") Map map) throws MatrixException {
    return false;
  }

  @Override
  public boolean remove(@SuppressWarnings("rawtypes") Map map) throws MatrixException {
    return false;
  }
  
     
  @Override
  public JsonObjectBuilder getJson() {
    // Uses no selectables and a non-complete view.
    return getJson(new StringList(), Boolean.FALSE);
  }

  /**
   * Builds {physicalid, cestamp, streaminfo:[{streamId, attributes:[{key, value}, ...]}]} with
   * exactly one stream entry; the selectables and complete arguments are not used, and
   * nbDependencies is written as a number.
   */
  @Override
  public JsonObjectBuilder getJson(StringList selectables, boolean complete) {
    JsonObjectBuilder json = Json.createObjectBuilder();
    json.add("physicalid", _physicalid);
    json.add("cestamp", _modified);
    
    JsonArrayBuilder arrayStreams = Json.createArrayBuilder();

    JsonObjectBuilder stream = Json.createObjectBuilder();
    stream.add("streamId", _streamid);
    
    JsonArrayBuilder streamAttrs = Json.createArrayBuilder();
    {
      streamAttrs.add(Json.createObjectBuilder()
          .add("key", "filename")
          .add("value", _filename));
      
      streamAttrs.add(Json.createObjectBuilder()
          .add("key", "projectionfilename")
          .add("value", _projectionfilename));

      streamAttrs.add(Json.createObjectBuilder()
          .add("key", "filetype")
          .add("value", _filetype));
      
      streamAttrs.add(Json.createObjectBuilder()
          .add("key", "filewatermarkstamp")
          .add("value", _filewatermarkstamp));
      
      streamAttrs.add(Json.createObjectBuilder()
          .add("key", "nbDependencies")
          .add("value", _nbDependencies));
    }
    stream.add("attributes", streamAttrs);
    arrayStreams.add(stream);
    
    json.add("streaminfo", arrayStreams);
    return json;
  }
}
