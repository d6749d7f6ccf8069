package com.sap.mw.jco;

/**
 * Stand-in for SAP JCo 2's IFunctionTemplate (see stubs.sap.SapServer): the description of a
 * remote function, from which calls of it are made.
 */
public interface IFunctionTemplate {

    String getName();

    JCO.Function getFunction();
}
