/*
 * An empty public class with no fields, methods or behaviour.
 */
package com.belnovio.asdlite;

public class NewNewerEQActivityReadMe {}
