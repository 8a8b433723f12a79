// Stand-in for Brigadier's CommandExceptionType, written from the mod's calls.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
