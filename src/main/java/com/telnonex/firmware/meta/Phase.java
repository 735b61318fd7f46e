/*
 * Holds a named phase's command list and the identifier of the phase that follows it, with a
 * cursor for walking the commands. firstCommand rewinds the cursor, nextCommand advances it, and
 * command returns the current entry. Stepping onto the position just past the last command yields
 * an UNDEFINED Command instead of an exception.
 */
package com.telnonex.firmware.meta;

import java.util.ArrayList;
import java.util.List;

public class Phase
{
	private int commandIndex;
	private List<Command> commands;
	private String identifier;
	private String nextPhaseIdentifier;
	
	
	 Phase()
	{
		// A value of -1 means the cursor sits before the first command.
		commandIndex = -1;
		commands = new ArrayList<Command>();
	}
	
	Phase(String name)
	{
		this();
		identifier = name;
	}
	
	void clear()
	{
		commandIndex = -1;
		identifier = new String();
		nextPhaseIdentifier = new String();
		commands.clear();
	}
	
	String identifier()
	{
		return identifier;
	}

	String nextPhaseIdentifier()
	{
		return nextPhaseIdentifier;
	}

	Command command()
	{
		return (commandIndex == -1 || commandIndex == commands.size()) ? new Command() : commands.get(commandIndex);
	}

	public Command nextCommand()
	{
		// Pre-increments the cursor. With two commands, firstCommand gives index 0, nextCommand
		// gives index 1, and the next call reaches 2 == size and returns an UNDEFINED Command.
		return  ++commandIndex == commands.size() ? new Command() : commands.get(commandIndex);
	}
	
	public Command firstCommand()
	{
		commandIndex = -1;
		return nextCommand();
	}
	
	
	
	void addCommand( Command cmd)
	{
		commands.add( cmd);
	}

	void setNextIdentifier( String identifier)
	{
		nextPhaseIdentifier = identifier;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Phase '").append(identifier).append("' Next phase: '").append(nextPhaseIdentifier).append("'\n");
		sb.append("Commands:");
		if (commands.size() == 0) {
			sb.append('\n');
		} else {
			for (Command c : commands) {
				sb.append('\n').append(c.toString());
			}
		}
		return sb.toString();
	}
}
