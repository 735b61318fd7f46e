/*
 * Bundles the four parts that identify a Recording into an immutable holder whose fields are set
 * once by the constructor and rendered as one text line by toString.
 */
package com.telnonex.data;

/**
 * Composite identifier for a Recording.
 */
public class RecordingId {

	public final GeneratorIdentity genIdentity;
	public final long uniqueRecId;
	public final long serverDeviceId;
	public final long recordingId;

	public RecordingId(
	GeneratorIdentity genIdentity,
	long uniqueRecId,
	long serverDeviceId,
	long recordingId)
	{
		this.genIdentity = genIdentity;
		this.uniqueRecId = uniqueRecId;
		this.serverDeviceId = serverDeviceId;
		this.recordingId = recordingId;
	}

	@Override
	public String toString() {
		// genIdentity is printed through its own toString inside braces; a null one prints as
		// null.
		return "genIdentity={" + genIdentity + "},uniqueRecId=" + uniqueRecId
		+ ",serverDeviceId=" + serverDeviceId
		+ ",recordingId=" + recordingId;
	}
}
