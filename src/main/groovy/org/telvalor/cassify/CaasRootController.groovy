/*
 * Returns fixed JSON naming this adapter, its type and version, and the one search path it
 * exposes.
 */
package org.telvalor.cassify

class CaasRootController {

    /**
     * The body is a literal, so no request data affects the reply.
     */
    def info = {
        render """
            {
                "caas": {
                    "info": {
                        "implementation": "org.telvalor.cassify",
                        "type": "caas-adapter",
                        "version": "0.1111"
                    },
                    "caas-adapter": [
                        {
                            "org.telvalor.rem2": [
                                "/search/v1"
                            ]
                        }
                    ]
                }
            }
        """
    }
}
