// Stand-in for Jep's jep.JepException: the Python error that a call raised, with Python's message.
package jep;

public class JepException extends RuntimeException {

    public JepException(String message) {
        super(message);
    }

}
