/*
 * Resolves a list of drive documents into stream metadata and, when a download is requested,
 * checks all their files out in one call. get runs inside a transaction it starts only if none is
 * active, creates one X3DDriveDocumentStream per id and joins each document's checkout arrays into
 * shared parallel arrays with concat. The checkout returns a ticket and action URL, which getJson
 * emits next to each stream's JSON under "results", adding ticket and ticketUrl only when they are
 * non-empty.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.adaptors.X3DENORestListAdaptor;
import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.ENOCsm.interfaces.X3DENOIRest;
import com.lanvebex.drive.model.itf.XDriveCADException;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class X3DDriveDocumentStreams extends X3DENORestListAdaptor {
  protected String        _ticket     = "";
  protected String        _actionurl  = "";
  
  /**
   * Filled by get and never cleared, so repeated get calls on one object accumulate streams.
   */
  protected java.util.List<X3DDriveDocumentStream> _streams = new ArrayList<>();
  
  protected Map<String,String> _personNames;

  public X3DDriveDocumentStreams(Context context) {
    super(context);
  }

  @Override
  public JsonObjectBuilder getJson(StringList selectables, boolean complete) {
    JsonObjectBuilder json = Json.createObjectBuilder();
    
    JsonArrayBuilder jsons = Json.createArrayBuilder();
    for (X3DENOIRest stream : _streams) {
      jsons.add(stream.getJson(selectables, complete));
    }
    
    if (null != _ticket && _ticket.isEmpty() == false) {
      json.add("ticket", _ticket);
    }
    if (null != _actionurl && _actionurl.isEmpty() == false) {
      json.add("ticketUrl", _actionurl);
    }
    json.add("results", jsons);
    return json;
  }
  
  @Override
  public X3DENOIJsonObj get(@SuppressWarnings("rawtypes") Map map) throws XDriveCADException {
    // "ids" must be a list of JSON strings; "download" defaults to false.
    List<JsonString> phyIds = ((List<JsonString>) map.get("ids"));
    String streamId = (String) map.get("streamId");
    boolean download = (Boolean) map.getOrDefault("download", Boolean.FALSE);
    
    boolean isTransStarted = Boolean.FALSE;
    try {
      isTransStarted = !_context.isTransactionActive();
      if (isTransStarted) {
        _context.start(false);
      }
      
      // One parameter map is reused for every document: streamId is the same for all, and
      // physicalid is overwritten on each pass.
      Map subParameters = new HashMap();
      List<X3DDriveDocumentStream> streams = new ArrayList<>();
  
      String[] objectids = null;
      String[] filenames = null;
      String[] formats = null;
      String[] paths = null;
      String[] locks = null;
      
      subParameters.put("streamId", streamId);
      
      for (int i=0; i < phyIds.size(); i++) {
        JsonString jPhyId = phyIds.get(i);
        X3DDriveDocumentStream f = new X3DDriveDocumentStream(_context);
        subParameters.put("physicalid", jPhyId.getString());
      
          // A CAD failure from one document propagates out of this loop and aborts the whole
          // request.
          f.get(subParameters);
          
          _streams.add(f);
          
          if (download ==  Boolean.TRUE) {
            // collect the checkout information of the document
            Map checkoutInfo = f.getCheckoutInfo();
               String[] docObjectids = (String[]) checkoutInfo.get("objectids");
               String[] docPaths = (String[]) checkoutInfo.get("paths");
               // A document without paths counts one empty path per file, so the arrays stay parallel.
               paths = concat(null == paths ? new String[null == objectids ? 0 : objectids.length] : paths, null == docPaths ? new String[docObjectids.length] : docPaths);
               // objectids is extended only after paths, because the path padding above uses the
               // file count from before this document: two files without paths followed by three
               // with paths give [null, null, p1, p2, p3].
               objectids = concat(objectids, docObjectids);
               filenames = concat(filenames, (String[]) checkoutInfo.get("filenames"));
               formats = concat(formats, (String[]) checkoutInfo.get("formats"));
               locks = concat(locks, (String[]) checkoutInfo.get("locks"));
          }
      }
      
      if (download ==  Boolean.TRUE) {
        // One file is downloaded under its own name without zipping; two or more go into a zip
        // named "download.zip".
        String zipname = (1 == filenames.length) ? filenames[0] : "download.zip";
        String comment = "";
        boolean zip = (1 < filenames.length) ? true : false;
          // checkout local tree
          Map result = ENODriveServices.checkout(_context, objectids, filenames, formats, locks, paths, zip, zipname, comment);
       
       _actionurl = (String) result.get("action");
          // An empty action URL is replaced by the literal "actionurl".
          _actionurl = (_actionurl.isEmpty()) ? "actionurl" : _actionurl;
   
          _ticket = (String) result.get("ticket");
      }
      
      if (isTransStarted) {
        _context.commit();
      }
      return this;
  
    } catch (XDriveCADException e) {
      _trace.error("Error while getting drives", e);
      
      if (isTransStarted) {
        ENODriveServices.abortTransaction(_context);
      }
      throw e;
    } catch (MatrixException e) {
      _trace.error("Error while getting drives", e);
      
      if (isTransStarted) {
        ENODriveServices.abortTransaction(_context);
      }
      return null;
    }
  }

  /**
   * When either side is null the other array itself is returned; otherwise a new array holds a
   * then b, so [x] and [y, z] give [x, y, z].
   */
  private static String[] concat(String[] a, String[] b) {
    if (null == a) {
      return b;
    }
    if (null == b) {
      return a;
    }
    String[] r = java.util.Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, r, a.length, b.length);
    return r;
  }
}
