package ao.decarte.kaiho;

// Synthetic backport
public final class ProxyCustom$$ExternalSyntheticBackport4 {
}
