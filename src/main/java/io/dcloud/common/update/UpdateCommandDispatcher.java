package io.dcloud.common.update;

import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.common.adapter.util.MessageHandler;

import java.util.ArrayList;
import java.util.Iterator;

class UpdateCommandDispatcher {
	AbsMgr manager = null;

	UpdateCommandDispatcher(AbsMgr mgr) {
		manager = mgr;
	}

	// Splits the command line into tokens (separated by line breaks, or by
	// whitespace before a name) and groups them into name/value pairs; a name left without a
	// value is dropped.
	private ArrayList<Command> parseCommands(String commandLine) {
		ArrayList<Command> commands = new ArrayList<Command>(1);
		String prefix = "snc:";
		if (commandLine.startsWith(prefix)) {
			commandLine = commandLine.substring(prefix.length());
		}
		commandLine = commandLine.trim();

		int len = commandLine.length();
		int offset = 0;
		ArrayList<String> tokens = new ArrayList<String>();
		for (int i = 0; i < len; i++) {
			char ch = commandLine.charAt(i);
			if (i + 1 == len || isWhitespace(ch)
					&& tokens.size() % 2 == 0 || isLineBreak(ch)) {
				String token = commandLine.substring(offset, i + 1).trim();
				if (!"".equals(token)) {
					offset = i + 1;
					tokens.add(token);
				}
			}
		}

		int size = tokens.size();
		for (int i = 0; i + 1 < size; i += 2) {
			Command command = new Command();
			command.name = tokens.get(i);
			command.value = tokens.get(i + 1);
			commands.add(command);
		}

		return commands;
	}

	void handleUpdate(final String updateCommand) {
		MessageHandler.IMessages msgRunnable = new MessageHandler.IMessages() {

			@Override
			public void execute(Object pArgs) {
				ArrayList<Command> commands = parseCommands(updateCommand);
				Iterator<Command> iter = commands.iterator();
				while (iter.hasNext()) {
					Command cmd = iter.next();
					if ("update".equals(cmd.name)) {
						String name = cmd.value;
						if ("all".equals(name)) {
							manager.processEvent(IMgr.MgrType.WindowMgr,
									13, null);
						} else if ("current".equals(name)) {
							manager.processEvent(IMgr.MgrType.WindowMgr,
									12, null);
						} else {
							manager.processEvent(IMgr.MgrType.WindowMgr,
									14, name);
						}
					}
				}
			}
		};
		MessageHandler.sendMessage(msgRunnable, null);
	}

	boolean isLineBreak(char ch) {
		return ch == '\r' || ch == '\n';
	}

	boolean isWhitespace(char ch) {
		return ch == '\t' || ch == '\u000B' || ch == '\f' || ch == ' '
		|| ch == '\u00A0' || ch == '\u3000';
	}

	class Command {
		String name;
		String value;
	}
}
