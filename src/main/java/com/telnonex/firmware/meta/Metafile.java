/*
 * Holds the result of parsing a firmware update script: the grammar number, meta strings and
 * numbers, content identifiers and a map of phases keyed by identifier. The parser fills it
 * through the package-private adders and setters. Callers then pick a starting phase with
 * setFirstPhaseApp or setFirstPhaseBsl and walk the chain with nextPhase, where each phase names
 * its successor. The current phase is shared state moved by these calls, and a lookup that misses
 * falls back to an empty Phase rather than null.
 */
package com.telnonex.firmware.meta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Metafile
{
	private int scriptGrammar;
	private Map<String, String> metaStrings;
	private Map<String, Integer> metaNumbers;
	private List<String> metaContentIDs;
	private int indexFirstPhaseApp;
	private int indexFirstPhaseBsl;
	private Map<String, Phase> phases;
	private Phase phase;
	private boolean pristine;
	private String firstPhaseAppKey;
	private String firstPhaseBslKey;
	
	
	Metafile()
	{
		metaStrings = new HashMap<String, String>();
		metaNumbers = new HashMap<String, Integer>();
		metaContentIDs = new ArrayList<String>();
		// Both start-phase keys begin empty, so selecting a start phase before the parser sets
		// them finds no entry and gets an empty Phase.
		firstPhaseAppKey = firstPhaseBslKey = new String();
		phases = new HashMap<String, Phase>();
		phase = new Phase(); // Start with a clean phase
		pristine = true;
	}
	
	public boolean ok()
	{
		// The grammar stays 0 until setScriptGrammar runs, so a fresh or cleared Metafile is not
		// ok.
		return scriptGrammar != 0;
	}
	
	public boolean pristine()
	{
		return pristine;
	}
	
	public void clear()
	{
		scriptGrammar = 0;
		metaStrings.clear();
		metaNumbers.clear();
		metaContentIDs.clear();
		phase.clear();
		phases.clear();
		indexFirstPhaseApp = 0;
		indexFirstPhaseBsl = 0;
		firstPhaseAppKey = firstPhaseBslKey = new String();
		pristine = true;
	}
	
	String currentPhaseIdentifier() {
		return phase.identifier();
	}
	
	public Phase currentPhase()
	{
		return phase;
	}

	public Phase nextPhase()
	{
		// Looks up the successor named by the current phase. An absent or unknown name gives a new
		// Phase with no commands, which marks the end of the chain.
		phase = phases.get(phase.nextPhaseIdentifier());
		if (phase == null) {
			phase = new Phase();
		}
		return currentPhase();
	}
	
	public void setFirstPhaseApp()
	{
		phase = phases.get(firstPhaseAppKey);
		if (phase == null) {
			phase = new Phase();
		}
		// Selecting a start phase marks the sequence as begun.
		pristine = false;
	}
	
	public void setFirstPhaseBsl()
	{
		phase = phases.get(firstPhaseBslKey);
		if (phase == null) {
			phase = new Phase();
		}
		pristine = false;
	}
	
	void setAppKey(String key)
	{
		firstPhaseAppKey = key;
	}

	void setBslKey(String key)
	{
		firstPhaseBslKey = key;
	}
	
	void addPhase(String identifier, Phase p)
	{
		phases.put(identifier, p);
	}
	
	Phase getPhase(String identifier)
	{
		return phases.get(identifier);
	}

	void setCurrentPhase(Phase p) {
		phase = p;
	}
	
	Collection<Phase> getPhases()
	{
		return phases.values();
	}
	
	int metaNumber(String key)
	{
		// Unboxes the stored Integer, so the key must be present; check with hasMetaNumber first.
		return metaNumbers.get(key);
	}
	
	String metaString(String key)
	{
		return metaStrings.get(key);
	}

	void addMetaNumber(String key, int value)
	{
		metaNumbers.put(key, value);
	}

	void addMetaString(String key, String value)
	{
		metaStrings.put(key, value);
	}
	
	void addContentID(String id)
	{
		metaContentIDs.add(id);
	}

	boolean hasMetaString(String key)
	{
		return metaStrings.containsKey(key);
	}
	
	boolean hasMetaNumber(String key)
	{
		return metaNumbers.containsKey(key);
	}

	boolean hasContent(String id)
	{
		return metaContentIDs.contains(id);
	}

	int contentItemCount()
	{
		return metaContentIDs.size();
	}

	public List<String> contentIDs() {
		// Returns the live list, so changes a caller makes alter this Metafile.
		return metaContentIDs;
	}
	
	int scriptGrammar()
	{
		return scriptGrammar;
	}
	
	void setScriptGrammar(int grammar)
	{
		scriptGrammar = grammar;
	}
	
	public String firmwareVersion()
	{
		return metaString("pkgVer");
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("========================================\n");
		sb.append("Script grammar: ").append(scriptGrammar).append('\n');
		sb.append("Meta Block String Items:\n");
		for (Map.Entry<String, String> e : metaStrings.entrySet()) {
			sb.append("  '").append(e.getKey()).append("' is '").append(e.getValue()).append( "'\n");
		}
		sb.append("Meta block Numeric Items:\n");
		for (Map.Entry<String, Integer> e : metaNumbers.entrySet()) {
			sb.append("  '").append(e.getKey()).append("' is '").append(e.getValue()).append("'\n");
		}
		sb.append("Content identifiers: ");
		int index = 0;
		for (String s : metaContentIDs) {
			sb.append(index > 0 ? ", '" : "'").append(s).append('\'');
			++index;
		}
		sb.append('\n');
		sb.append("\nCurrent phase\n");
		sb.append("-------------\n");
		sb.append("First phase app: ")
			.append(indexFirstPhaseApp).append(" \n");
		sb.append("First phase bsl: ")
			.append(indexFirstPhaseBsl).append(" \n");
		sb.append(phase.toString()).append('\n');
		sb.append("-------------\n");
		sb.append("\nAll phases\n");
		sb.append("----------");
		// Iterates a HashMap, so phases print in no defined order.
		for (Phase p : phases.values()) {
			sb.append('\n').append(p.toString()).append('\n');
		}
		sb.append("========================================\n");
		return sb.toString();
	}
}
