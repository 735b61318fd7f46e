/*
 * Represents one parsed command: a CommandType plus its ordered arguments, read back by position
 * through arg(index). A command built without a type is UNDEFINED, which ok() reports as false.
 */
package com.telnonex.firmware.meta;

import java.util.ArrayList;
import java.util.List;

public class Command
{
	public enum CommandType { UNDEFINED, VERIFY, ERASE, BURN, DISCONNECT, ACTIVATE }
	private CommandType type;
	private List<Argument> args;
	
	Command()
	{
		type = CommandType.UNDEFINED;
		args = new ArrayList<Argument>();
	}
	
	Command(CommandType what)
	{
		type = what;
		args = new ArrayList<Argument>();
	}
	
	Command(CommandType what, List<Argument> argumentsIn)
	{
		type = what;
		// Stores the given list itself rather than a copy.
		args = argumentsIn;
	}

	public Argument arg(int index)
	{
		return args.get(index);
	}
	
	public boolean ok()
	{
		return what() != CommandType. UNDEFINED;
	}
	
	public CommandType what()
	{
		return type;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(type == null ? "???" : type );
		for (Argument a : args) {
			sb.append(' ').append(a);
		}
		return sb.toString();
	}
	
}
