// Stand-in for Minecraft's PermissionProviderCheck, written from the mod's calls.
package net.minecraft.server.permissions;

import java.util.function.Predicate;

public record PermissionProviderCheck<T extends PermissionSetSupplier>(PermissionCheck test) implements Predicate<T> {
    @Override
    public boolean test(T supplier) {
        return test.check(supplier.permissions());
    }
}
