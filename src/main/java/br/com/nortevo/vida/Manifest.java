/*
 * Holds the app's custom permission names as string constants, grouped in a nested permission
 * class for lookup.
 */
package br.com.nortevo.vida;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "br.com.nortevo.vida.permission.C2D_MESSAGE";
    public static final String RECEIVE_ADM_MESSAGE = "br.com.nortevo.vida.permission.RECEIVE_ADM_MESSAGE";
  }
}
