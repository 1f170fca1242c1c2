// Stand-in of the server API for running and testing the plugin: entity kinds with their API interface.
package org.bukkit.entity;

public enum EntityType {
    /**
     * Only these kinds exist here, and many map to a broad interface, such as ZOMBIE to
     * LivingEntity where Bukkit gives Zombie.
     */
    PLAYER(Player.class), ITEM(Item.class), FALLING_BLOCK(FallingBlock.class), TNT(TNTPrimed.class),
    ITEM_FRAME(ItemFrame.class), GLOW_ITEM_FRAME(ItemFrame.class), PAINTING(Hanging.class), ARMOR_STAND(ArmorStand.class),
    MINECART(Minecart.class), CHEST_MINECART(StorageMinecart.class), HOPPER_MINECART(HopperMinecart.class),
    TNT_MINECART(Minecart.class), FURNACE_MINECART(Minecart.class), COMMAND_BLOCK_MINECART(Minecart.class),
    OAK_BOAT(Boat.class), SPRUCE_BOAT(Boat.class), BIRCH_BOAT(Boat.class), OAK_CHEST_BOAT(ChestBoat.class),
    ARROW(Arrow.class), SPECTRAL_ARROW(AbstractArrow.class), TRIDENT(AbstractArrow.class), SNOWBALL(Projectile.class),
    EGG(Projectile.class), ENDER_PEARL(Projectile.class), FIREWORK_ROCKET(Firework.class), SPLASH_POTION(ThrownPotion.class),
    LINGERING_POTION(ThrownPotion.class), AREA_EFFECT_CLOUD(AreaEffectCloud.class), WIND_CHARGE(Projectile.class),
    TEXT_DISPLAY(TextDisplay.class), ITEM_DISPLAY(ItemDisplay.class), BLOCK_DISPLAY(Display.class),
    END_CRYSTAL(Entity.class), EXPERIENCE_ORB(Entity.class),
    VILLAGER(Villager.class), WANDERING_TRADER(LivingEntity.class), DONKEY(ChestedHorse.class), MULE(ChestedHorse.class),
    LLAMA(ChestedHorse.class), WOLF(Tameable.class), CAT(Tameable.class), PARROT(Tameable.class), HORSE(Tameable.class),
    ZOMBIE(LivingEntity.class), SKELETON(LivingEntity.class), CREEPER(LivingEntity.class), COW(LivingEntity.class),
    PIG(LivingEntity.class), SHEEP(LivingEntity.class), CHICKEN(LivingEntity.class), IRON_GOLEM(LivingEntity.class),
    UNKNOWN(null);

    private final Class<? extends Entity> clazz;

    EntityType(Class<? extends Entity> clazz) { this.clazz = clazz; }

    public Class<? extends Entity> getEntityClass() { return clazz; }
    public boolean isSpawnable() { return clazz != null && this != PLAYER; }
}
