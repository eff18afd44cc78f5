/*
 * Builds XML descriptions of folder nodes and marketplace entry nodes and sends them to a remote
 * repository server over REST; it also reads and deletes entries by path. createEntry first calls
 * createFolders, which splits the parent path and calls createLeafFolder once per segment, top
 * down. It then posts the entry itself, and every post goes through register. Reads send a GET
 * with a read-action query and wrap the reply, parsed body included, in a RegistrationResponse.
 * All methods that talk to the server are static and keep no state between calls; the only shared
 * value is the default namespace.
 */
package org.telvalor.cassify

import groovy.xml.StreamingMarkupBuilder
import groovy.xml.XmlUtil
import grails.converters.JSON
import groovyx.net.http.ContentType
import groovyx.net.http.HttpResponseException
import groovyx.net.http.RESTClient

class Rem2Service {
  
  /**
   * Grails does not wrap these service methods in transactions; the methods shown only make HTTP
   * calls.
   */
  static transactional = false
  
  /**
   * Namespace used by createEntry, and so by updateEntry, when no configuration string supplies
   * one.
   */
  static String kNamespace = "http://www.makers.example/rem2/schema"

  /// Search parameters are not built; always returns null.
  String buildSearchParams( Map queryParams )
  {
    return null
  }

  /// Create a folder node with the passed name under the passed parent.
  /*!
      Create a folder node with the passed name under the passed parent
      and register it with the server.
    
    @param server  Server address.
    @param basepath  Base path.
    @param parentpath  Path to parent node
    @param foldername  Name of new node.
    @param namespace  Namespace of the node to be created.
    @return Responder object.  Throws MissingResourceException if no folder name is given.
    /sa  RegistrationResponse
  */
  static RegistrationResponse createLeafFolder( String server, String basepath, String parentpath, String foldername, String namespace  ) throws MissingResourceException, Exception
  {
    println "Rem2Service.createLeafFolder( String server, String basepath, String parentpath, String foldername, String namespace )"
    println "  server:  $server"
    println "  basepath:  $basepath"
    println "  parentpath:  $parentpath"
    println "  foldername:  $foldername"
    println "  namespace:  $namespace"

    // Only null is rejected; an empty name still reaches the server.
    if( foldername == null ){
      throw new MissingResourceException( "Required registration parameters not specified: folder name", Rem2Service.class.name, "foldername")
    }
    
    def builder = new StreamingMarkupBuilder()
    builder.encoding = 'UTF-8'
  
    // The closure builds an XML declaration and one empty element of type nt:folder that carries
    // the folder name, in the given default namespace.
    def node = builder.bind{
      mkp.xmlDeclaration()
      mkp.declareNamespace( "" : namespace )
      node( type : 'nt:folder', name : foldername )
    }
    
    // Serializing runs the bound closure and produces the XML text that is posted.
    def xml = XmlUtil.serialize(node)

    println "parentpath:  $parentpath"
    
    println "xml:  $xml"
    
    // register posts to basepath + parentpath, so the folder is created as a child of that parent.
    return register( server, basepath, parentpath, xml )
  }

  /*!
  
      Create folder nodes for each name in the folder path
    
    @param server  Server address.
    @param basepath  Base path.
    @param folderpath  Path specifying the folder names.
    @param namespace  Namespace of nodes to be created.  Have to create the nodes in this namespace.
    @return Responder object of the last folder created.  Throws MissingResourceException if no folder path is given.
    /sa  RegistrationResponse
  */
  static RegistrationResponse createFolders( String server, String basepath, String folderpath, String namespace ) throws MissingResourceException, Exception
  {
    println "Rem2Service.createFolders( String server, String basepath, String folderpath )"
    println "  server:  $server"
    println "  basepath:  $basepath"
    println "  folderpath:  $folderpath"
    println "  namespace:  $namespace"

    if( folderpath == null ){
      throw new MissingResourceException( "Required registration parameters not specified: folder path", Rem2Service.class.name, "folderpath")
    }

    //  create folders
    List nodenames = folderpath.tokenize('/')
    println "nodenames:"
    nodenames.each { println "  ${it}" }

    // Trace for "a/b/c": a is created under "/", b under "/a", and c under "/a/b".
    String parentpaths = "/"
    // Stays null when the path has no segments, for example "" or "/", and in that case null is
    // returned.
    def resp = null

    //  iterate names from top down and create each folder under the path built so far.
    nodenames.each { resp = createLeafFolder( server, basepath, parentpaths, it, namespace )
      println resp
      
      // Special case so the first segment becomes "/a" rather than "//a".
      if( parentpaths == "/" ){
        parentpaths += "${it}"
      }
      else
      {
        parentpaths += "/${it}"
      }
    }
    
    // Only the last folder's response is returned; the earlier ones are just printed. An HTTP
    // error thrown by register stops the loop at that folder.
    return resp
  }
  
  /// Register an entry with the passed name under the passed parent node.
  /*!
      Register an entry at the specified node.  
    
    
    @param server  Server address.
    @param basepath  Base path.
    @param parentpath  Path to parent node.
    @param data  Map of data used to create entry.
    @param configstr  JSON string with configuration params for the node.
    @return Responder object.  Throws MissingResourceException if no nodeid is given.
    /sa  RegistrationResponse
  */
  static RegistrationResponse createEntry( String server, String basepath, String parentpath, Map data, String configstr ) throws MissingResourceException, Exception
  {
    println "Rem2Service:createEntry( $server, $basepath, $parentpath, $data, $configstr )"

    //  configstr is a JSON string containing any configuration params for the node (e.g. namespace).
    def configs
    String namespace = kNamespace
    // A null or empty configstr, or one without a "namespace" key, keeps the default namespace;
    // otherwise the value of the JSON "namespace" key is used, e.g. '{"namespace":"x"}' gives "x".
    if( configstr )
    {
      configs = JSON.parse( configstr )
      println " configs=${configs}"
      namespace = configs?.namespace ?: namespace
    }
    println " using REM2 namespace: ${namespace}"

    String mimeType = data['mimeType'] 
    // A missing or empty mimeType falls back to text/plain.
    if( mimeType == null || mimeType.size() <= 0 )
    {
      mimeType = "text/plain"
    }
    
    // The payload is taken unchanged from the "data" key and becomes the jcr:data property.
    String sendData = data['data']
        
    // Checked before any request, so no folders are created when nodeid is missing.
    if( data['nodeid'] == null ){
      throw new MissingResourceException( "Required registration parameters not specified: nodeid", Rem2Service.class.name, "nodeid")
    }

    //  create folders for the node
    def resp = createFolders( server, basepath, parentpath, namespace )
    
    // Any status other than 201 Created on the last folder ends the call and returns that folder
    // response instead of creating the entry; with no folder to create (resp null) the entry is
    // posted directly.
    if( resp != null && resp.status != 201 ){
      return resp        
    }
    
    //  now create the leaf node
    def builder = new StreamingMarkupBuilder()
    builder.encoding = 'UTF-8'

    def node = builder.bind{
      mkp.xmlDeclaration()
      mkp.declareNamespace( "" : namespace )
      // Each entry field becomes a child property element with name and value attributes; most
      // absent fields are written as empty strings.
      node( type : 'rem:marketplace', name : data['nodeid'] ){
        /// Behavior Identifier property
        if( data['behavior'] )
        {
          // Written only when behavior is present and non-empty; the other properties are always
          // written.
          property( name : "rem:behavior", value: data['behavior'] )
        }
        //  Marketplace node type, defaults to app
        def ntype = data['type'] ?: "app"
        // Groovy truth makes a missing or empty type become "app".
        property( name : "rem:type", value: ntype  )
        property( name : "rem:description", value: data['description'] ?: "")
        def sname = data['name'] ?: data['nodeid']
        property( name : "rem:name", value: sname  )
        property( name : "rem:poc.email", value: data['poc.email'] ?: "" )
        property( name : "rem:poc.title", value: data['poc.title'] ?: "")
        property( name : "rem:poc.lastName", value: data['poc.lastName'] ?: "")
        property( name : "rem:poc.firstName", value: data['poc.firstName'] ?: "")
        property( name : "rem:poc.note", value: data['poc.note'] ?: "")
        
        // The jcr:content child holds the payload and its MIME type, separate from the descriptive
        // properties.
        node( name : 'jcr:content', type : "nt:resource"  )
        {
          property( name : 'jcr:data', value : sendData )
          property( name : 'jcr:mimeType', value : mimeType )
        }
      }
    }
    
    def xml = XmlUtil.serialize(node)

    println xml
        
    // The entry is posted under the same parentpath whose folders were just created.
    return register( server, basepath, parentpath, xml )
  }
  
  /// Retrieve an entry with the passed path (full path, not nodepath)
  /*!
      Retrieve an entry with the passed path
    
    @param path  Full path of entry to retrieve.
    @return Responder object.
    /sa  RegistrationResponse
  */
  static RegistrationResponse retrieveEntry( String path ) throws MissingResourceException, Exception
  {
    // The s:act=read query parameter asks the server for a read.
    def map = ["s:act" : "read"]
    // Here path is the whole URL and serves as the client's base URI.
    def restcl = new RESTClient( path )
    def resp = restcl.get( query : map )
    def r = new RegistrationResponse( resp )
    // The parsed response body is attached to the wrapper for later navigation.
    r.setGPath( resp?.data )
    return r
  }

  /// Retrieve an entry at the passed node path
  /*!
      Retrieve an entry which is at the base path followed by the node path.
    
    @param server  Server address.
    @param basepath  Common base path.
    @param nodepath  Path to the node.
    @return Responder object.
    /sa  RegistrationResponse
  */
  static RegistrationResponse retrieveEntry( String server, String basepath, String nodepath ) throws MissingResourceException, Exception
  {
    def map = ["s:act" : "read"]
    def restcl = new RESTClient( server )
    // basepath and nodepath are joined with no separator, so the caller must supply the slash.
    def resp = restcl.get( path : basepath+nodepath, query : map )
    def r = new RegistrationResponse( resp )
    r.setGPath( resp?.data )
    return r
  }
  
  /// Update an entry under the passed parent node
  /*!
     Update an entry with the passed parent node and name
    
    @param server  Server address.
    @param basepath  Common base path.
    @param parentpath  Path to parent node.
    @param data  Map of data used to create entry.
    @return Responder object.
    /sa  RegistrationResponse
  */
  static RegistrationResponse updateEntry( String server, String basepath, String parentpath, Map data ) throws MissingResourceException, Exception
  {
    //  perform the update.  Create with these parameters will replace existing
    return createEntry( server, basepath, parentpath, data, null )
  }
  
  /// Delete an entry with the passed node path.
  /*!
     Delete an entry at the specified node.
    
    @param server  Server address.
    @param basepath  Base path.
    @param nodepath  Path to node to be deleted.
    @return null.
    /sa  RegistrationResponse
  */
  static RegistrationResponse deleteEntry( String server, String basepath, String nodepath ) throws MissingResourceException, Exception
  {
    try
    {
      def restcl = new RESTClient( server )
      def resp = restcl.delete( path : basepath + nodepath )
      // A status other than 204 No Content fails this Groovy assert with an AssertionError, which
      // is an Error and not an Exception.
      assert resp.status == 204
    }
    catch( Exception ex )
    {
      println "Error during delete:  ${ex}"
      // Exceptions are logged and rethrown, so callers see the original failure.
      throw ex
    }
    //  delete request does not have return data. Terminate with no response object.
    return null
  }
  
  /// Register an XML payload assumed to contain registration information
  /*!
      Register an XML payload
    
    @param server  Server address.
    @param basepath  Base path.  This is concatenated with the parentpath to form the destination path.
    @param parentpath  Path to node to create new node under.
    @param xml  XML payload containing service registration data.
    @return Responder object.
    /sa  RegistrationResponse
  */
  static RegistrationResponse register( String server, String basepath, String parentpath, String xml ) throws Exception
  {
    try
    {
      def restcl = new RESTClient( server )
      // The body is sent with the XML content type to basepath + parentpath.
      def resp = restcl.post( path : basepath + parentpath, body: xml, requestContentType : ContentType.XML)
      return new RegistrationResponse( resp )
    }
    catch(HttpResponseException e)
    {
      // RESTClient raises HttpResponseException for error statuses; it is logged with its code and
      // rethrown, while other exceptions propagate without logging.
      println("Error status:  ${e}, Status code=${e.getStatusCode()} ")
      throw e
    }
  }          
  
}
