/*
 * The three kinds a Parameter's parameterType can hold; valueOf needs these exact lowercase names.
 */
package alsalio.alsalio2.parameter;

public enum ParameterType {
    linear,
    counter,
    binary
}
