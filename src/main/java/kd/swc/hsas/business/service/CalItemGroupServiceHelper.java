package kd.swc.hsas.business.service;

/**
 * CalItemGroupServiceHelper
 */
public class CalItemGroupServiceHelper {
}
