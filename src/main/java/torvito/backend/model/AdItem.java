/*
 * An empty model class with no fields or methods.
 */
package torvito.backend.model;

public class AdItem
{
}
