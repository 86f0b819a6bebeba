/*
 * Unchecked exception that carries only a message string.
 */
package com.quarebex.stacker.engine;

public class StackerException extends RuntimeException
{
    public StackerException (String message)
    {
        super (message);
    }
}
