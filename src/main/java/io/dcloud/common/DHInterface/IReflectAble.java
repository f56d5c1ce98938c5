package io.dcloud.common.DHInterface;

/** Marks classes that are reached by name, so their names must stay. */
public interface IReflectAble {
}
