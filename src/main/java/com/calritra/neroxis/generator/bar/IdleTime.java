/*
 * Reports how many milliseconds have passed since the user last gave input. On Windows, millis()
 * binds GetLastInputInfo and GetTickCount once through the foreign function API and subtracts the
 * two tick values. Elsewhere, after any native failure, or when the call reports failure, it
 * returns the time since touched() last stamped launcher activity.
 */
package com.calritra.neroxis.generator.bar;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.util.Locale;

/** How long the PC has seen no keyboard or mouse input. */
final class IdleTime {

    private static MethodHandle lastInput;
    private static MethodHandle tickCount;
    /**
     * Set once any lookup or native call throws; from then on the Windows path is never tried
     * again.
     */
    private static boolean unavailable;
    /**
     * Volatile because touched() writes it without the lock that millis() holds.
     */
    private static volatile long lastSeenInput = System.currentTimeMillis();

    private IdleTime() {
    }

    /** Something in the launcher was used, so the user is here. */
    static void touched() {
        lastSeenInput = System.currentTimeMillis();
    }

    /**
     * Synchronized so the two handles are created by only one thread and the flag is read
     * consistently.
     */
    static synchronized long millis() {
        if (!unavailable && System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
            try {
                if (lastInput == null) {
                    Linker linker = Linker.nativeLinker();
                    MemorySegment getLastInput = SymbolLookup.libraryLookup("user32", Arena.global())
                            .find("GetLastInputInfo").orElseThrow();
                    lastInput = linker.downcallHandle(getLastInput,
                            FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS));
                    MemorySegment getTickCount = SymbolLookup.libraryLookup("kernel32", Arena.global())
                            .find("GetTickCount").orElseThrow();
                    tickCount = linker.downcallHandle(getTickCount, FunctionDescriptor.of(ValueLayout.JAVA_INT));
                }
                try (Arena arena = Arena.ofConfined()) {
                    MemorySegment info = arena.allocate(8); // cbSize:uint, dwTime:uint
                    info.set(ValueLayout.JAVA_INT, 0, 8);
                    if ((int) lastInput.invoke(info) != 0) {
                        int now = (int) tickCount.invoke();
                        int at = info.get(ValueLayout.JAVA_INT, 4);
                        // The subtraction runs in 32-bit ints and is read as unsigned, so a
                        // counter wrap still gives a small result: at 0xFFFFFFF6 and now 4 yield
                        // 14.
                        return Integer.toUnsignedLong(now - at); // wrap-safe
                    }
                }
            } catch (Throwable ignored) {
                unavailable = true; // native lookup failed: only the last seen input is used from now on
            }
        }
        return System.currentTimeMillis() - lastSeenInput;
    }
}
