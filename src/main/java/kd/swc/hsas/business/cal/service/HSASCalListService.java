package kd.swc.hsas.business.cal.service;

/**
 * HSASCalListService
 */
public class HSASCalListService {
}
