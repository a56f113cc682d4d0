/*
 * Feeds hand-built NFA dumps to REMatcher and checks which IA5String values match. It covers
 * single characters, ranges, any-character points, alternation, optional parts, word boundaries,
 * star and plus loops, and counted loops including nested ones. The accept and refuse lists show
 * that a match must cover the whole string, and that loops give back characters when a later node
 * needs them. The last test runs a dump through PatternConstraint, which returns true on a match
 * and throws reason 42 otherwise.
 */
package com.obvivia.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvivia.asn1.IA5String;
import com.obvivia.asn1.UTF8String;
import com.obvivia.asn1.ValidateFailedException;
import org.junit.jupiter.api.Test;

/**
 * REMatcher on dumped NFAs: node count, then per node its points (kind, data...) ended by 0.
 * Kinds: 1 char (go, char), 2 range (go, lo, hi), 3 any (go), 4 word boundary (go),
 * 5 loop (body, go, min, max), 6 end of loop (loop node), 7 jump (go); go -1 ends the pattern.
 */
class REMatcherTest {

    /**
     * A new REMatcher is built for every string, so each match starts from a freshly constructed
     * matcher.
     */
    private static void check(int[] dump, String[] matching, String[] refused) {
        for (String s : matching)
            assertTrue(new REMatcher(dump).matches(new IA5String(s)), "should match: '" + s + "'");
        for (String s : refused)
            assertFalse(new REMatcher(dump).matches(new IA5String(s)), "should refuse: '" + s + "'");
    }

    private static String[] s(String... v) { return v; }

    @Test
    void charactersRangesAndAnyPoint() {
        // Three single-point nodes chain a, b and c, the last with go -1. "ab" stops short and
        // "abcd" runs past the end, so both are refused.
        check(new int[] {3, 1, 1, 'a', 0, 1, 2, 'b', 0, 1, -1, 'c', 0}, s("abc"), s("ab", "abcd", "abd", ""));
        // With no nodes, only the empty string matches.
        check(new int[] {0}, s(""), s("a"));                                                   // empty pattern
        check(new int[] {2, 2, 1, 'a', 'c', 0, 1, -1, 'x', 0}, s("ax", "cx"), s("dx", "bxx", "b"));   // [a-c]x
        // A high bound of -1 leaves the range open upward, so 'b' and U+00FF pass and 'a' does
        // not.
        check(new int[] {1, 2, -1, 'b', -1, 0}, s("b", "\u00ff"), s("a", "bb"));                    // [b-] open range
        check(new int[] {2, 3, 1, 0, 1, -1, 'b', 0}, s("ab", "zb"), s("b", "abb"));                  // .b
        // Two points in node 0 are alternatives: 'a' leads to node 1, which needs 'b', and 'c'
        // leads to node 2, which needs 'd'. Mixing the branches, as in "ad", fails.
        check(new int[] {3, 1, 1, 'a', 1, 2, 'c', 0, 1, -1, 'b', 0, 1, -1, 'd', 0}, s("ab", "cd"), s("ad", "abcd")); // ab|cd
        // Node 0 offers 'a' or a jump, both to node 1, which makes the 'a' optional.
        check(new int[] {2, 1, 1, 'a', 7, 1, 0, 1, -1, 'b', 0}, s("b", "ab"), s("aab"));          // a?b
    }

    @Test
    void wordBoundaries() {
        // A boundary before 'a' at the start passes; the empty string has no 'a' to follow it.
        check(new int[] {3, 4, 1, 0, 1, 2, 'a', 0, 1, -1, 'b', 0}, s("ab"), s(""));              // \bab
        check(new int[] {2, 1, 1, 'x', 0, 4, -1, 0}, s("x"), s());                               // x\b
        check(new int[] {3, 1, 1, 'a', 0, 4, 2, 0, 1, -1, ' ', 0}, s("a "), s());                // a\b" "
        // Between 'a' and 'b' there is no boundary, since both are word characters, so this dump
        // matches nothing. A trailing space has no boundary after it either.
        check(new int[] {3, 1, 1, 'a', 0, 4, 2, 0, 1, -1, 'b', 0}, s(), s("ab"));                // a\bb
        check(new int[] {2, 1, 1, ' ', 0, 4, -1, 0}, s(), s(" "));                               // " "\b
        // [a-z]* must stop at a boundary before the space. "ab " passes; " " has no letter before
        // the space to make a boundary, and "a b" has a space the star cannot consume.
        check(new int[] {3, 2, 0, 'a', 'z', 7, 1, 0, 4, 2, 0, 1, -1, ' ', 0}, s("ab "), s(" ", "a b")); // [a-z]*\b" "
    }

    @Test
    void zeroOrMoreAndOneOrMoreLoops() {
        // A point whose go is its own node forms a star: node 0 reads 'a' back to itself or jumps
        // to node 1 for 'b'.
        check(new int[] {2, 1, 0, 'a', 7, 1, 0, 1, -1, 'b', 0}, s("b", "ab", "aaaab"), s("aaa", "aaba", ""));  // a*b
        // "aab" passes only if the star takes one 'a' and leaves the other for node 1, so the
        // matcher tries shorter runs of the loop.
        check(new int[] {3, 1, 0, 'a', 7, 1, 0, 1, 2, 'a', 0, 1, -1, 'b', 0}, s("ab", "aab", "aaaab"), s("b", "aa")); // a*ab
        // "axbx" passes by letting the any-point take "axb"; "abxy" fails since nothing may follow
        // the last x.
        check(new int[] {2, 3, 0, 7, 1, 0, 1, -1, 'x', 0}, s("x", "abx", "axbx"), s("abxy", "ab"));  // .*x
        check(new int[] {2, 3, 0, 7, 1, 0, 2, -1, 'b', 'c', 0}, s("ab", "xxc", "b"), s("abx"));     // .*[b-c]
        // Plus is a required first pass through node 0, then node 1 jumps back to 0 or on to 2.
        check(new int[] {3, 1, 1, 'a', 0, 7, 0, 7, 2, 0, 1, -1, 'b', 0}, s("ab", "aaab"), s("b", "aaa", "aac")); // a+b
        check(new int[] {3, 3, 1, 0, 7, 0, 7, 2, 0, 2, -1, '0', '9', 0}, s("a1", "ab1", "12"), s("1"));  // .+[0-9]
        // Both alternatives in node 0 return to node 0, giving (a|b)*.
        check(new int[] {2, 1, 0, 'a', 1, 0, 'b', 7, 1, 0, 1, -1, 'c', 0}, s("c", "abbac"), s("abd", "ab")); // (a|b)*c
        check(new int[] {3, 1, 1, 'x', 0, 1, 1, 'a', 1, 1, 'b', 7, 2, 0, 1, -1, 'y', 0},
              s("xy", "xaby", "xbbbay"), s("xabcy"));                                              // x(a|b)*y
    }

    /**
     * Loop nodes hold body, go, min and max, and the end-of-loop node names its loop. In a{2,4}b,
     * node 0 runs node 1 ('a') 2 to 4 times, node 2 returns to node 0, and node 3 reads 'b', so
     * five a's or a missing 'b' fail.
     */
    @Test
    void countedLoops() {
        // a{2,4}b: the body is one character node, scanned directly
        check(new int[] {4, 5, 1, 3, 2, 4, 0, 1, 2, 'a', 0, 6, 0, 0, 1, -1, 'b', 0},
              s("aab", "aaab", "aaaab"), s("b", "ab", "aaaaab", "aa"));
        // .{1,3}[0-9]
        check(new int[] {4, 5, 1, 3, 1, 3, 0, 3, 2, 0, 6, 0, 0, 2, -1, '0', '9', 0},
              s("a1", "ab1", "abc1", "12"), s("1", "abcd1"));
        // Loop node 0 has go -1, so nothing follows it, with min 1 and max 2. Node 3 returns to
        // it, so three repeats or a half repeat "aba" are refused.
        check(new int[] {4, 5, 1, -1, 1, 2, 0, 1, 2, 'a', 0, 1, 3, 'b', 0, 6, 0, 0},
              s("ab", "abab"), s("", "ababab", "aba"));                                          // (ab){1,2}
        // A max of -1 leaves the count unbounded: a{3,} needs at least three, and a{0,} also
        // accepts the empty string.
        check(new int[] {3, 5, 1, -1, 3, -1, 0, 1, 2, 'a', 0, 6, 0, 0}, s("aaa", "aaaaaa"), s("aa", "aaab")); // a{3,}
        check(new int[] {3, 5, 1, -1, 0, -1, 0, 1, 2, 'a', 0, 6, 0, 0}, s("", "a", "aaaa"), s("aab"));        // a{0,}
        // a*(..){1,2}: the loop after a star must let the star give back characters
        check(new int[] {5, 1, 0, 'a', 7, 1, 0, 5, 4, -1, 1, 2, 0, 6, 1, 0, 3, 2, 0, 3, 3, 0},
              s("abab", "aabab", "ab a", "aab"), s("a"));
        // ([0-9]{1,3}\.){3}[0-9]{1,3}
        int[] ip = {9, 5, 1, 6, 3, 3, 0, 5, 2, 4, 1, 3, 0, 2, 3, '0', '9', 0, 6, 1, 0, 1, 5, '.', 0,
                    6, 0, 0, 5, 7, -1, 1, 3, 0, 2, 8, '0', '9', 0, 6, 6, 0};
        // Loop node 0 repeats three times the group made of loop node 1 (one to three digits from
        // node 2) and node 4's '.'. Loop node 6 then reads one to three final digits. A 4-digit
        // first group, a missing group or a fifth group is refused.
        check(ip, s("192.168.1.1", "1.2.3.4"), s("1.2.3", "1234.1.1.1", "1.1.1.1.1"));
    }

    @Test
    void patternConstraintMatchesCodePointsAndReportsTheValue() throws Exception {
        // Range bounds are code points, here above U+FFFF. The UTF8String holds U+1F600 as a
        // surrogate pair in Java and still matches the single range point.
        int[] dump = {2, 1, 1, 'h', 0, 2, -1, 0x1F600, 0x1F64F, 0};                             // h[U+1F600-U+1F64F]
        assertTrue(PatternConstraint.checkPredicate(new UTF8String("h\uD83D\uDE00"), dump));
        // A failed match throws reason 42, and the message quotes the value in value notation.
        ValidateFailedException e = assertThrows(ValidateFailedException.class,
                () -> PatternConstraint.checkPredicate(new IA5String("hx"), dump));
        assertEquals(42, e.getReason());
        assertTrue(e.getMessage().startsWith("V042: pattern constraint violated: value IA5String ::= \"hx\""), e.getMessage());
    }
}
