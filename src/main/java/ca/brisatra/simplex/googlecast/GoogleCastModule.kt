/*
 * Defines a single file-private constant tag string.
 */
package ca.brisatra.simplex.googlecast

private const val TAG = "SimplexCast"
