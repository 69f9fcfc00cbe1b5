/* Stand-in for the data-service engine's key pair of a business (the module only passes one
 * along): only the members this module calls. */
package com.rentedex.datamagic.engine.domain;

public class DataMagicKeyPair {
}
