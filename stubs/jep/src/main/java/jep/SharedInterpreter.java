// Stand-in for Jep's jep.SharedInterpreter: an interpreter run through python3, see Jep.
package jep;

public class SharedInterpreter extends Jep {
}
