/*
 * Scrapes a public developer web page of API listings and returns its entries, optionally filtered
 * by search text, as JSON, RSS 2.0 or a plain string. The info action returns a fixed descriptor
 * of the adapter and its supported operation. search_v1 parses the page with TagSoup through
 * XmlSlurper, builds one ordered map per listing entry, then hands the list to render, which picks
 * a formatter from the format parameter. The JSON and RSS builders assemble text by hand, and the
 * two static escape helpers keep inserted values from breaking that text.
 */
package org.telvalor.cassify

import org.ccil.cowan.tagsoup.Parser

class YahooApisController extends AbstractProviderController {
    
    /**
     * The descriptor is a literal string, so nothing in it depends on the request.
     */
    def info = {
        
        render '''
            {
                "caas": {
                    "info": {
                        "implementation": "org.telvalor.cassify.com.yahoo.yahooApis",
                        "type": "caas-adapter",
                        "version": "0.1111",
                        "doc": "/caas"
                    },
                    "implements": { "/search/v1": ["text","format",""] }
                }
            }
        '''    
    }

    def search_v1 = {
        println "com.yahoo.developer.AllApis.search_v1:  params=${params}"

		def url = System.getProperty('yahooApis.url', 'http://developer.yahoo.com/everything.html?category=all&view=detail')
		def tagsoupParser = new Parser()
		def slurper = new XmlSlurper(tagsoupParser)
	
		def html = slurper.parse(url)
		
	println html.head.title
	
	def listing = html.'**'.findAll {it.name() == 'dd'}	
        def rlisting = []
        def specs = [:]
        Boolean showAll = Boolean.FALSE
        specs.text = params.text?.toString()?.toUpperCase()
        if (! specs.text ) {
            showAll = true
        }
        listing.each { 
            String src = it.parent().dt.a.img.@src
            String title = it.em.a
            String description = it.p
            if ( showAll ||
                 title.toUpperCase().contains(specs.text) ||
                 description.toUpperCase().contains(specs.text)
               ) {
           // Map literals keep insertion order, which fixes the field order in the JSON output.
           // For a src of 20 characters, 20/2+2 gives 12, so the image URL is the substring from
           // index 12; a src under three characters, or none, gives an empty image URL.
           def ritem = [ 
                        'title':title,
                        'description':description, 
                        'link':it.em.a.@href,
                        'documentation':it.ul.li[0].a.@href,
                        'support':it.ul.li[1].a.@href,
                        // keep the part of the image src that starts two characters past its middle
                        'imageUrl':src.substring(Math.min(src.length(), (src.length()/2 + 2).toInteger())),                     
                        'rem:type':'web-api' ]
                rlisting << ritem
            }
        
        }
        
        println rlisting
        return render(rlisting,params)
    }    
    
    def render(List listing, Map params) {
        println "in render()"
        println "  listing = ${listing}"
        println "  params = ${params}"
        
        // A missing params or format gives null, which falls to JSON, as does any unrecognised
        // value.
        switch(params?.format?.toString()?.toLowerCase()) {
            case "tostring":
            return render(listing.toString())            
            
            case "rss":
            case "rss2.0":
            return render(formatAsRss20(listing,params))
            
            case "json":
            case null:
            default:
            return renderAsJson(listing,params)
        }
        
    }
    
    
    def renderAsJson(List listing, Map params) {
        //-------------
        // we define the map to send back this way
        // to get the order of the fields as expected
        //-------------
        def rstr='{"meta":{\n\
								"extensions": {\n\
									"rem": "http://www.provider.example/rem2"\n\
								}\n\
							  },\n\
						"result":[\n\
					'
        // Commas go only between items and between fields, found by comparing the index with the
        // count minus one; an empty listing yields an empty result array. Every value is written
        // as a JSON string, whatever its type.
        Integer numInListing = listing.size()        
        listing.eachWithIndex{ item, i ->
            rstr+='{'
            Integer numKeysInItem = item.size()
            item.eachWithIndex{entry, j ->
                rstr += "\"${jsonEscape(entry.key)}\":\"${jsonEscape(entry.value)}\""
                if (j < (numKeysInItem-1)) {
                    rstr += ','
                }                        
            }
            rstr+='}'
            if (i < (numInListing - 1)) {
                rstr += ','
            }  
        }
        rstr += ']}'
        
        return render(rstr)
    }
    
    /**
     * Returns the document text instead of rendering it, so render sends it. Each item is read by
     * its title, link, imageUrl and description keys, as built in search_v1.
     */
    def formatAsRss20(List listing, Map params) {
        def rstr=
        '<?xml version="1.0" encoding="UTF-8"?>\n\
						<rss xmlns:dc="http://purl.org/dc/elements/1.1/" version="2.0">\n\
						<channel>\n\
							<title>Yahoo Developer Network API</title>\n\
					'	
        listing.each{ 	rstr+="\n\
						<item>\n\
							<title>${xmlEscape(it.title)}</title>\n\
							<link>${xmlEscape(it.link)}</link>\n\
							<rem:image xmlns:rem=\"http://provider.example/rem2/rss-ext/\">${xmlEscape(it.imageUrl)}</rem:image>\n\
							<rem:repository-behavior xmlns:rem=\"http://provider.example/rem2/rss-ext/\">redirect</rem:repository-behavior>\n\
							<description>${xmlEscape(it.description)}  Click link for more documentation</description>\n\
						</item>\n\
					"
        }                 
        
        rstr+='</channel></rss>'
        
        return rstr
    }

    private static String jsonEscape(Object value) {
        // A null value becomes the text null inside quotes, not a JSON null.
        String s = (value == null) ? 'null' : value.toString()
        StringBuilder sb = new StringBuilder()
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i)
            switch (c) {
                case '"': sb.append('\\"'); break
                case '\\': sb.append('\\\\'); break
                case '\n': sb.append('\\n'); break
                case '\r': sb.append('\\r'); break
                case '\t': sb.append('\\t'); break
                case '<':
                case '>':
                case '&':
                    sb.append('\\').append('u').append(String.format('%04x', (int) c)); break
                default:
                    // Other control characters below 32 also need unicode escapes to be valid
                    // inside a JSON string.
                    if ((int) c < 32) {
                        sb.append('\\').append('u').append(String.format('%04x', (int) c))
                    } else {
                        sb.append(c)
                    }
            }
        }
        return sb.toString()
    }

    private static String xmlEscape(Object value) {
        String s = (value == null) ? 'null' : value.toString()
        // The ampersand is replaced first, so the ampersands added by the later replacements are
        // not escaped a second time.
        return s.replace('&', '&amp;').replace('<', '&lt;').replace('>', '&gt;')
                .replace('"', '&quot;').replace("'", '&apos;')
    }
}
