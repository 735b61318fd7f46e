/*
 * Immutable set of values that GeneratorStore.getGeneratorByIdentity matches on: a serial, a
 * platform id, and brand and model ids, where -1 means "do not filter"; toString labels fsuuid as
 * uuidFs.
 */
package com.telnonex.data;

public class GeneratorIdentity {
  public final String  serial;
  public final int     hwPlatformId;
  public final int     brandId;
  public final int     modelId;
  public final long    fsuuid;
  
  public GeneratorIdentity(String serial, int hwPlatformId, int brandId, int modelId, long fsuuid) {
	  this.serial = serial;
	  this.hwPlatformId = hwPlatformId;
	  this.brandId = brandId;
	  this.modelId = modelId;
	  this.fsuuid = fsuuid;
  }
  
  public String toString() {
	  return "serial=" + serial + ",hwPlatformId=" + hwPlatformId + ",brandId=" + brandId + ",modelId=" + modelId + ",uuidFs=" + fsuuid;
  }
}
