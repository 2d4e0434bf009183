package com.norvavel.postern;

/**
 * A DOMAIN-SUFFIX target: a text that the domain ends with. It is kept and serialized as
 * RuleDomain is; only the engine's matching differs.
 */
public class RuleDomainSuffix extends RuleDomain {
}
