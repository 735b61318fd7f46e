package com.telnonex.firmware.meta;

import android.util.Log;

import com.telnonex.logging.Logger2;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MetafileParser
{
	private static final Logger2 log = Logger2.getLogger( MetafileParser.class);
	
	/**
	 * Alternatives are tried in declaration order: LABEL before IDENTIFIER so "phase:" is a label,
	 * NUMBER before IDENTIFIER. Each group is a capture index in the pattern built by startLexer;
	 * LABEL and STRING wrap an inner group holding the text without colon or quotes, so adding a
	 * capturing group shifts every later number.
	 */
	private enum TokenType {
		EOI( null, -1),
		COMMENT( ";.*$", 1),
		WHITE( "\\s+", 2),
		COMMA( ",", 3),
		LABEL( "([A-Za-z_\\-]+):", 5),
		STRING( "\"([^\"]*)\"", 7),
		/**
		 * The lookahead makes "1.0.3" one IDENTIFIER instead of a NUMBER 1. "0x1F" also lexes as
		 * an IDENTIFIER, so consume_number rejects it; prefixed numbers only work inside command
		 * strings.
		 */
		NUMBER( "[0-9]+(?![A-Za-z0-9\\._\\-])", 8),
		IDENTIFIER( "[A-Za-z0-9\\._\\-]+", 9);

		public final String pattern;
		public final int group;

		private TokenType( String p, int g)
		{
			pattern = p;
			group = g;
		}
	};

	private static class Token {
		private TokenType type;
		private String data;

		private Token() { }

		private Token( TokenType t, String d)
		{
			type = t;
			data = d;
		}

		private void assignFrom( Token r)
		{
			type = r.type;
			data = r.data;
		}

		public String toString() {
			return String.format("(%s %s)", type.name(), data);
		}
	}

	// Members used by the lexer

	private Matcher matcher; // regular expression in action
	/**
	 * Used as the offset of every ParseException; it counts tokens, including whitespace and
	 * comments, not characters.
	 */
	private int lexCount; // count of tokens processed
	
	/**
	 * The matcher and lexCount live in the instance, so one parser must not run two parses at
	 * once. Sections must come in this order: script, meta, then the optional sequence.
	 */
	public Metafile parse( String source)
		throws ParseException
	{
		Metafile mf = new Metafile();
		Token tok = new Token();

		startLexer( source);
		// Primes the first token; every handler expects the current token already read.
		next_token( tok);
		try {
			script( tok, mf);
			meta( tok, mf);
			sequence( tok, mf);
			finalize_metafile( mf);
		} catch (NumberFormatException e) {
			throw new ParseException( "Invalid number: " + e.getMessage(), lexCount);
		}
		
		return mf;
	}


	// Recursive descent parser: each handler looks at the current token, consumes what it
	// recognizes and leaves the following token in place for its caller.
	
	private void next_token( Token t)
	{
		Token r;
			// Loop until a token is found that we understand (i.e., is not a comment or whitespace)
		do {
			r = lex();
		} while (r.type == TokenType.WHITE || r.type == TokenType.COMMENT);
		log.debug( "tok %s '%s'", r.type, r.data);
		// Found a valid token, assign it to caller
		t.assignFrom( r);
	}
	
	private void eat( Token t) {
		next_token( t);
	}

	
	private void skip_to_next_label( Token t)
	{
		// Stops on a LABEL or at EOI, discarding every token in between.
		do {
			next_token( t);
		} while (t.type != TokenType.LABEL && t.type != TokenType.EOI);
	}
	
	private String label( Token t)
	{
		return t.data;
	}


	/*
	 * Consume a label.  Throws if the current token's data does not match labelStr.
	 */

	private void consume_label( Token t, String labelStr)
		throws ParseException
	{
		// Only the token text is compared, not its type.
		String msg = "Expected '" + labelStr + "' label";
		throw_if( !label( t).equals( labelStr), msg);
		eat( t);
	}

	
	/*
	 * is_label( tok, labelStr) is a test.  If tok is a LABEL whose
	 * data is labelStr, the function returns true.  Otherwise false is
	 * returned.
	 */

	private boolean is_label( Token tok, String labelStr)
	{
		return tok.type == TokenType.LABEL && label( tok).equals( labelStr);
	}


	/**
	 * Required number: an integer
	 */
	private int number( Token tok)
		throws ParseException
	{
		throw_if( tok.type != TokenType.NUMBER, "Expected number");
		return parseInt( tok.data);
	}

	
	/**
	 * Consume a number.  Throws exception if not found
	 */
	private int consume_number( Token tok)
		throws ParseException
	{
		int n = 0;
		n = number(tok);
		eat(tok);
		return n;
	}
	
	
	/**
	 * Identifier: returns the data of the current token without checking its type
	 */
	private String identifier( Token tok)
	{
		// Any token type is accepted, so a NUMBER or STRING token's text is taken as an
		// identifier.
		Log.d( "tok.type", tok.type + "");
		return tok.data;
	}

	
	/**
	 * Consume an identifier.
	 */
	private String consume_identifier( Token tok)
	{
		String id = identifier( tok);
		eat( tok);
		return id;
	}
	
	
	private String string_literal( Token tok)
		throws ParseException
	{
		throw_if( tok.type != TokenType.STRING, "Expected string literal");
		return tok.data;
	}
	
	
	private String consume_string_literal( Token tok)
		throws ParseException
	{
		String s = string_literal( tok);
		eat( tok);
		return s;
	}

	
	private Command string_to_command( String data)
		throws ParseException
	{
		List<Argument> args = new ArrayList<Argument>();
		Command cmd;
		
		List<String> sl = new ArrayList<String>();
		
		String delims = " ";
		// Only spaces separate words; a tab stays inside a word. Example: "erase 0x8000 512 4"
		// gives NUMBER arguments 32768, 512 and 4.
		StringTokenizer st = new StringTokenizer( data, delims);
		while (st.hasMoreTokens()) {
			String x = st.nextToken();
			if (x != null && x.length() != 0) {
				sl.add(x);
			}
		}

		throw_if( sl.size() == 0, "Eh? No command in command block? WTF?");
	
		String w = sl.get(0);
		
		if (w.equals( "verify_hw")) {
			cmd = new Command( Command.CommandType.VERIFY);
		} else if (w.equals( "activate")) {
			cmd = new Command( Command.CommandType.ACTIVATE);
		} else if (w.equals( "erase")) {
			throw_if( sl.size() != 4, "Expected base address, page size, and page count for 'erase' command");
			int i = parseInt( sl.get(1));
			args.add( new Argument( i));
			 i = parseInt( sl.get(2));
			args.add( new Argument( i));
			 i = parseInt( sl.get(3));
			args.add( new Argument( i));
			cmd = new Command( Command.CommandType.ERASE, args);
		} else if (w.equals( "burn")) {
			throw_if( sl.size() != 2, "Expected content id for 'burn' commnad");
			args.add( new Argument( Argument.ArgType.IDENTIFIER, sl.get(1)));
			cmd = new Command( Command.CommandType.BURN, args);
		} else if (w.equals( "disconnect_to")) {
			throw_if( sl.size() == 1, "Expected disconect target APP_OLD, APP_NEW, or BSL");
			String target = sl.get(1);
			throw_if( !target.equals( "APP_OLD") && !target.equals("APP_NEW") && !target.equals("BSL"), "Expected disconnect target to be APP_OLD, APP_NEW or BSL, not " + target);
			args.add( new Argument( Argument.ArgType.IDENTIFIER, target));
			// An optional third word is parsed as a number; words after it are ignored.
			if (sl.size() == 3) {
				int i = parseInt( sl.get(2));
				args.add( new Argument( i));
			}
			cmd = new Command( Command.CommandType.DISCONNECT, args);
		} else {
			// An unknown command word fails the whole parse.
			throw new ParseException( "Unknown command '" + w + "'", lexCount);
		}
		
		log.debug("parsed command '%s'", cmd.toString());
		
		return cmd;
	}
	
	private void finalize_metafile( Metafile mfi)
		throws ParseException
	{
		// Every next_phase must name an existing phase, and at most one phase may lack one. Phases
		// that all name a next one, such as a loop, are not rejected here.
		boolean found = false;
		for (Phase p : mfi.getPhases()) {
			String identifier = p.nextPhaseIdentifier();
			if (identifier != null && identifier.length() != 0) { // Description of next phase required (or last phase)
				throw_if( mfi.getPhase(identifier) == null, "The phase '" + identifier + "' is referenced but does not exist");
			} else if (found) {
				throw_if( true, "Only 1 phase (the last) cannot have a next_phase");
			} else {
				found = true;
			}
		}
	}
	
	
	// Doc: command string [command]
	
	private void command_list( Token tok, Phase current_phase)
		throws ParseException
	{
		// Consume "command" 
		consume_label( tok, "command");
		
		String data = consume_string_literal( tok);
		Command cmd = string_to_command( data);
		if (cmd.what() != Command.CommandType.UNDEFINED) {
			current_phase.addCommand( cmd);
		}
		
		if (tok.type != TokenType.EOI) {
			String s = label( tok);
			// Recursion continues while the next label is "command"; consume_label at the top
			// requires at least one command per phase.
			if (is_label( tok, "command")) {
				command_list( tok, current_phase);
			}
		}

	}
	
	
	/* Parses a phase block, then any phase blocks that follow it */
	// Doc: phasename: [next_phase]

	private void phase_blk( Token tok, Metafile mfi)
		throws ParseException
	{
		consume_label( tok, "phase");
		String current_phase_key = consume_identifier( tok);
		log.debug( "seq phase name: " + current_phase_key);

		Phase current_phase = new Phase( current_phase_key);

		// Compared by text only, like consume_label.
		if (label( tok).equals( "next_phase")) {
			eat( tok);
			String next_phase_key = consume_identifier( tok);
			current_phase.setNextIdentifier(next_phase_key);
			log.debug( "seq next phase name: " + current_phase.nextPhaseIdentifier());
		}

		command_list( tok, current_phase);

		// A repeated phase name replaces the earlier phase in the map.
		mfi.addPhase( current_phase_key, current_phase);
		if (is_label( tok, "phase")) {
			phase_blk( tok, mfi);
		}

	}
	
	
	/** Optional Sequence: Names the first app and bsl phases and the phases that make up the sequence.
	 */
	// Doc: sequence [sequence]
	
	private void sequence( Token tok, Metafile mfi)
		throws ParseException
	{
		// Consume Label if skippable
		if (tok.type == TokenType.LABEL && label( tok).equals( "sequence")) {
			eat( tok);
			consume_label( tok, "first_phase_app");
			String first_phanse_app_key = consume_identifier( tok);

			consume_label( tok, "first_phase_bsl");
			String first_phase_bsl_key = consume_identifier( tok);

			// At least one phase block must follow the two first-phase names.
			phase_blk( tok, mfi);

			Phase p;
			// The first-phase names are checked only after all phases are parsed, so they may name
			// phases that come later.
			p = mfi.getPhase( first_phanse_app_key);
			throw_if( p == null, "Could not find first phase app named '" + first_phanse_app_key + "'");
			mfi.setAppKey( first_phanse_app_key);
			
			p = mfi.getPhase( first_phase_bsl_key);
			throw_if( p == null, "Could not find first phase bsl named '" + first_phase_bsl_key + "'");
			mfi.setBslKey( first_phase_bsl_key);
			// The bsl phase becomes current without clearing pristine.
			mfi.setCurrentPhase(p);
			
		}
	}


	/* Required item: Every script must say which grammar it implements */
	// Doc: script grammar [script]
	
	private void script( Token tok, Metafile mfi)
		throws ParseException
	{
		// Required header, e.g. "script: grammar: 1". A leading zero makes the number octal: 010
		// is 8.
		consume_label( tok, "script");
		consume_label( tok, "grammar");
		mfi.setScriptGrammar(consume_number( tok));
	}

	
	/*  Doc: meta [meta]
	 */

	private void meta( Token tok, Metafile mfi)
		throws ParseException
	{
		consume_label( tok, "meta");
		pkg_data_items( tok, mfi);
	}
	

	/**
	 * pkg_data_items( mfi) reads input and adds it to mfi.  Input MUST contain at least one content block.
	 *   These blocks are in fact blocks of META data describing the contents of a DFU package.  This is why
	 *   the defs below show numbers, strings, etc that don't have anything to do with "content elements" in
	 *   the usual sense of the term.  
	 *   
	 *   The input language for this dialect is:
	 *   <br>
	 *<pre>
	 *   pkg_data_block:  content_item  content_item...
	 * </pre>
	 */
	private void pkg_data_items( Token tok, Metafile mfi)
		throws ParseException
	{
		// Loops until the "sequence" label, which is left in place for sequence(), or EOI. Unknown
		// labels are logged and skipped with their values. pkgVer, name and date are optional;
		// content may repeat and its IDs accumulate.
		for (;;) {
			String key = label( tok);
			log.debug("meta label= " + key);
			
			if (key.equals( "hw_ver")) {
				eat( tok);
				throw_if( mfi.hasMetaNumber(key), "Duplicate 'hw_ver' key");
				int val = consume_number( tok);
				log.debug("meta 'hw_ver' is " + val);
				mfi.addMetaNumber( key, val);
			} else if (key.equals( "content")) {
				eat( tok);
				pkg_content_block( tok, mfi);
			} else if (key.equals( "id")) {
				eat( tok);
				throw_if( mfi.hasMetaString(key), "Duplicate 'id' key");
				String s = consume_identifier( tok);
				log.debug("meta 'id' is: "+s);
				mfi.addMetaString( key, s);
			} else if (key.equals( "pkgVer")) {
				eat( tok);
				throw_if( mfi.hasMetaString(key), "Duplicate 'pkgVer' key");
				String s = consume_identifier( tok);
				log.debug("meta 'pkgVer' is: "+s);
				mfi.addMetaString( key, s);
			} else if (key.equals( "name")) {
				eat( tok);
				throw_if( mfi.hasMetaString( key), "Duplicate 'name' key");
				String s = consume_string_literal( tok);
				log.debug("meta 'name' is: "+s);
				mfi.addMetaString( key, s);
			} else if (key.equals( "date")) {
				eat( tok);
				throw_if( mfi.hasMetaString( key), "Duplicate 'date' key");
				String s = consume_string_literal( tok);
				log.debug( "meta 'date' is: " + s);
				mfi.addMetaString( key, s);
			} else if (key.equals( "dfuFlavor")) {
				eat( tok);
				throw_if( mfi.hasMetaNumber( key), "Duplicate 'dfuFlavor' key");
				int val = consume_number( tok);
				log.debug( "meta 'dfuFlavor' is: " + val);
				mfi.addMetaNumber( key, val);
			} else {
				if (!key.equals( "sequence")) {
					String msg = "Unexpected '" + key + "' in meta block";
					log.warn( msg);
					skip_to_next_label( tok);
				}
			}
			// After a recognized key, the next token is taken as the next key whatever its type.
			if (key.equals("sequence") || tok.type == TokenType.EOI) {
				break;
			}
		}

		// These checks run after the loop, so the required keys may appear in any order.
		throw_if( mfi.contentItemCount()==0, "No 'content' items in meta block");
		throw_if( !mfi.hasMetaNumber("hw_ver"), "Missing 'hw_ver' key");
		throw_if( !mfi.hasMetaNumber("dfuFlavor"), "Missing 'dfu_flavor' key");
		throw_if( !mfi.hasMetaString("id"), "Missing 'id' key");
	}


	/**
	 * pkg_content_block() - read a list of content item symbols and populate mfi with them.
	 *   These blocks are in fact blocks of META information describing the contents of
	 *   a DFU package.  This is why the defs below show numbers, strings, etc that
	 *   don't have anything to do with "content elements" in the usual sense of the term.
	 */

	private void pkg_content_block( Token tok, Metafile mfi)
		throws ParseException
	{
		for (;;) {
			// Items are comma separated, e.g. "content: app, bsl" adds two IDs; the list ends at
			// the first item not followed by a comma. A repeated ID fails, even across content
			// blocks.
			String s = consume_identifier( tok);

			throw_if( mfi.hasContent(s), "Duplicate content item: " + s);
			
			log.debug( "meta content identifier is: " + s);
			mfi.addContentID( s);

			// The list ends at the first token after an item that is not a comma
			
			if (tok.type != TokenType.COMMA) {
				break;
			}
			eat( tok);
		}
	}

	
	private void throw_if( boolean b, String why)
		throws ParseException
	{
		if (b) {
			throw new ParseException( why, lexCount);
		}
	}

	
	/**
	 * startLexer( text) prepares for a run of lex() calls.
	 */
	private void startLexer( String text)
	{
		lexCount = 0;
		Pattern pattern;
		StringBuilder sbPattern;
		sbPattern = new StringBuilder();
		// Each pattern is wrapped in a group and joined with '|'; EOI has no pattern and is left
		// out. substring(1) drops the leading '|'.
		for (TokenType t : TokenType.values()) {
			if (t.pattern != null) {
				sbPattern.append( String.format("|(%s)", t.pattern));
			}
		}
		String p = sbPattern.substring(1);
		pattern = Pattern.compile( new String( p), Pattern.MULTILINE);
		matcher = pattern.matcher( text);
	}
	
	
	/**
	 *  lex() is a function that is used exclusively while lexing. Call lex as many times as there are tokens to read. At the
	 *  end of the stream, EOI is returned.
	 */
	private Token lex()
	{
		Token tok = null;

		// Apply the compiled pattern to source text
		boolean parsing = matcher.find();
		
		if (parsing) {
			// The first non-null group decides the type, checked in the enum's order.
			if (matcher.group( TokenType.COMMENT.group) != null) {
				tok = new Token( TokenType.COMMENT, matcher.group( TokenType.COMMENT.group));
			} else if (matcher.group( TokenType.WHITE.group) != null) {
				tok = new Token( TokenType.WHITE, matcher.group( TokenType.WHITE.group));
			} else if (matcher.group( TokenType.COMMA.group) != null) {
				tok = new Token( TokenType.COMMA, matcher.group( TokenType.COMMA.group));
			} else if (matcher.group( TokenType.LABEL.group) != null) {
				tok = new Token( TokenType.LABEL, matcher.group( TokenType.LABEL.group));
			} else if (matcher.group( TokenType.STRING.group) != null) {
				tok = new Token( TokenType.STRING, matcher.group( TokenType.STRING.group));
			} else if (matcher.group( TokenType.NUMBER.group) != null) {
				tok = new Token( TokenType.NUMBER, matcher.group( TokenType.NUMBER.group));
			} else if (matcher.group( TokenType.IDENTIFIER.group) != null) {
				tok = new Token( TokenType.IDENTIFIER, matcher.group( TokenType.IDENTIFIER.group));
			} else {
				tok = new Token( TokenType.EOI, null);
			}
		} else {
			tok = new Token( TokenType.EOI, null);
		}

		// Every token counts, including whitespace, comments and EOI.
		++lexCount;
		return tok;
	}

	// Examines the prefix for 0x (hex), 0b (binary) or 0 (octal); throws if not an integer.
	private int parseInt( String str) {
		// Examples: "0x1F" is 31, "0b101" is 5, "010" is 8, "0" is 0. Invalid digits such as "08"
		// throw NumberFormatException, which parse() reports as a ParseException.
		int ix;

		if (str.startsWith("0x")) { // Hexadecimal
			ix = Integer.parseInt( str.substring(2), 16);
		} else if (str.startsWith("0b")) { // Binary
			ix = Integer.parseInt( str.substring(2), 2);
		} else if (str.length() > 1 && str.startsWith("0")) { // Octal
			ix = Integer.parseInt( str.substring(1), 8);
		} else { // no prefix
			ix = Integer.parseInt( str);
		}
		return ix;
	}
	
}
