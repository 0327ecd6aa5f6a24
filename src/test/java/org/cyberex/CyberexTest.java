/*
 * Exercises the capability runtime: JoeE's type grants and frozenness checks, abort's exit status
 * as seen from a child JVM, field-based equality of Struct subclasses, and how ConstArray and
 * ByteArray copy data and derive new arrays. The abort test runs this class's main in a separate
 * java process, because abort is expected to end its JVM.
 */
package org.cyberex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.cyberex.array.ByteArray;
import org.cyberex.array.ConstArray;
import org.junit.jupiter.api.Test;

/** L3: the capability-safety runtime. */
class CyberexTest {

    @Test
    void honoraryGrantsMakeValueClassesPowerlessAndImmutable() {
        // String, Integer and BigInteger do not implement Powerless or Immutable, so these true
        // results must come from grants that JoeE keeps for such value classes.
        assertTrue(JoeE.instanceOf("text", Powerless.class));
        assertTrue(JoeE.isSubtypeOf(Integer.class, Immutable.class));
        assertTrue(JoeE.isSubtypeOf(BigInteger.class, Powerless.class));
        // The grants are selective: String gains Powerless but not Selfless, and a mutable
        // ArrayList gains nothing.
        assertFalse(JoeE.isSubtypeOf(String.class, Selfless.class));
        assertFalse(JoeE.isSubtypeOf(ArrayList.class, Immutable.class));
        // As with Java's instanceof, null is an instance of nothing, not even Object.
        assertFalse(JoeE.instanceOf(null, Object.class));
        assertTrue(JoeE.isSubtypeOf(ByteArray.class, Immutable.class));

        assertTrue(JoeE.isFrozen("x"));
        assertTrue(JoeE.isFrozen(3));
        // Null counts as frozen, as do the string and boxed number above; a plain ArrayList does
        // not.
        assertTrue(JoeE.isFrozen(null));
        assertTrue(JoeE.isFrozen(ConstArray.array(new ArrayList<String>())));
        assertFalse(JoeE.isFrozen(new ArrayList<String>()));
    }

    /** Run in a child JVM: prints the status abort exits with. */
    public static void main(String[] args) {
        // Grants every permission, and checkExit prints the status but does not throw, so
        // System.exit goes ahead after printing it.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) {
            }

            public void checkExit(int status) {
                System.out.println("exit " + status);
            }
        });
        JoeE.abort(new AssertionError("stop"));
        // Reached only if abort returns; the parent expects exactly one printed line, so this
        // output would fail the test.
        System.out.println("still running");
    }

    @Test
    void abortExitsWithTheStatusSystemExitComputes() throws Exception {
        // Recent JDKs refuse System.setSecurityManager unless the JVM starts with
        // java.security.manager=allow; the child reuses this JVM's java binary and class path, and
        // its stderr is discarded through a Unix /dev/null path.
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.security.manager=allow",
            "-cp", System.getProperty("java.class.path"), CyberexTest.class.getName()).redirectError(new File("/dev/null")).start();
        String out = new String(child.getInputStream().readAllBytes()).trim();
        // The OS reports only the low byte of the exit status, here 1, so this checks only that
        // the status is non-zero.
        assertNotEquals(0, child.waitFor());
        // The status is 1<<31 | 2<<16 | 1 = 0x80020001, which as an int is -2147352575, so the
        // expected line is exit -2147352575.
        assertEquals("exit " + (1 << 31 | 2 << 16 | 1), out);
    }

    /**
     * Declares no equals or hashCode; Struct is expected to supply both from the final fields x
     * and label.
     */
    static class Point extends Struct {
        final int x;
        final String label;

        Point(int x, String label) {
            this.x = x;
            this.label = label;
        }
    }

    static class Other extends Struct {
        final int x = 1;
    }

    @Test
    void structsAreEqualByTheirFields() {
        assertEquals(new Point(1, "a"), new Point(1, "a"));
        // Different fields give the same hash, so the test requires a hash that does not depend on
        // field values, although equality does.
        assertEquals(new Point(1, "a").hashCode(), new Point(2, "b").hashCode());
        assertNotEquals(new Point(1, "a"), new Point(1, "b"));
        // A null field equals only null, and it compares unequal to a value without throwing.
        assertNotEquals(new Point(1, null), new Point(1, "b"));
        assertEquals(new Point(1, null), new Point(1, null));
        // Other also has an x field, but objects of different Struct classes must not be equal.
        assertNotEquals(new Point(1, "a"), new Other());
    }

    @Test
    void constArraysChangeOnlyIntoNewArrays() {
        String[] source = { "a", "b", "c" };
        ConstArray<String> abc = ConstArray.array(source);
        // Changing the source after array must not reach abc, so array keeps its own copy.
        source[0] = "z";
        assertEquals("a", abc.get(0));
        assertEquals(0, ConstArray.array().length());

        // with returns a new, longer array and leaves abc at three elements.
        ConstArray<String> more = abc.with("d");
        assertEquals(3, abc.length());
        assertEquals("d", more.get(3));
        // without(i) drops index i: from a, b, c, index 1 leaves a, c, index 0 leaves b, c, and
        // index 2 leaves a, b.
        assertEquals(ConstArray.array("a", "c"), abc.without(1));
        assertEquals(ConstArray.array("b", "c"), abc.without(0));
        assertEquals(ConstArray.array("a", "b"), abc.without(2));
        assertEquals(abc.hashCode(), ConstArray.array("a", "b", "c").hashCode());
        assertNotEquals(abc, more);

        List<String> seen = new ArrayList<String>();
        for (String each : abc) seen.add(each);
        assertEquals(List.of("a", "b", "c"), seen);
        assertArrayEquals(new String[] { "a", "b", "c" }, abc.toArray(new String[0]));
        // As with List.toArray, asking for an array whose element type cannot hold the strings
        // throws ArrayStoreException.
        assertThrows(ArrayStoreException.class, () -> abc.toArray(new Integer[0]));
    }

    @Test
    void byteArraysCopyTheirBytesInAndOut() {
        byte[] bytes = { 1, -2, 3 };
        ByteArray array = ByteArray.array(bytes);
        // The bytes are copied in, so the change to bytes[0] does not show in the array.
        bytes[0] = 9;
        assertEquals(Byte.valueOf((byte) 1), array.get(0));
        byte[] out = array.toByteArray();
        // toByteArray hands out a copy, so writing to it leaves the array's bytes unchanged.
        out[1] = 0;
        assertArrayEquals(new byte[] { 1, -2, 3 }, array.toByteArray());
        assertEquals(ByteArray.array(new byte[] { 1, -2, 3 }), array);
        // toArray boxes each byte, so a Number array works and element 2 reads 3.
        assertEquals(3, ((Number) array.toArray(new Number[0])[2]).intValue());
    }
}
