/*
 * Predicate callback: accept says whether the given object passes.
 */
package cn.norrovia.idcheck;

public interface ObjectFilter {
    boolean accept(Object object);
}
