/*
 * Gives Gson the full ArrayList<Command> type when XmdsSettings parses stored command JSON.
 */
package uk.org.galrivio.xmds;

import com.google.common.reflect.TypeToken;

import java.util.ArrayList;

import uk.org.galrivio.command.Command;

/**
 * Subclassing TypeToken keeps the type argument readable at runtime despite erasure.
 */
final class CommandListType extends TypeToken<ArrayList<Command>> { }
