package com.norvavel.postern;

/**
 * A DOMAIN-KEYWORD target: a text that the domain contains. It is kept and serialized as
 * RuleDomain is; only the engine's matching differs.
 */
public class RuleDomainKeyword extends RuleDomain {
}
