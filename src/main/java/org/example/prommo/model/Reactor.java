/*
 * Models a player-owned reactor at fixed world coordinates. Its type supplies the starting
 * capacity and per-tick output, a status tracks its phase, and energy, fuel and efficiency are
 * mutable counters. A new instance starts offline with no energy or fuel; applyPersistedState then
 * overwrites those defaults for a reactor being restored. addEnergy caps at capacity,
 * extractEnergy never takes more than is stored, and consumeFuel never goes below zero.
 */
package org.example.prommo.model;

import java.util.UUID;

/**
 * Represents a reactor owned by a player.
 * Supports multiple reactor types with different energy outputs.
 */
public class Reactor {
	private final long id;
	private final UUID ownerUuid;
	private String name;
	private final String world;
	private final int x, y, z;
	private Type type;
	private Status status;
	private double energyStored;
	private double maxEnergyStorage;
	private double energyPerTick;
	private int fuelRemaining;
	private double efficiency; // 0.0 - 2.0
	private long createdAt;
	/**
	 * Set by the constructor, applyPersistedState and setLastTickMs; in this class it is read only
	 * by its getter.
	 */
	private long lastTickMs;
	
	/**
	 * Reactor types with different capacities and outputs.
	 */
	public enum Type {
		/**
		 * The arguments are display name, base storage, base output per tick and a legacy chat
		 * formatting prefix; the Reactor constructor copies storage and output into the instance.
		 */
		BASIC("Basic Reactor", 1000, 5, "§7"),
		ADVANCED("Advanced Reactor", 5000, 20, "§e"),
		ULTIMATE("Ultimate Reactor", 20000, 50, "§6"),
		NUCLEAR("Nuclear Reactor", 100000, 200, "§4"),
		FUSION("Fusion Reactor", 500000, 1000, "§b");
		
		private final String displayName;
		private final double baseStorage;
		private final double baseOutput;
		private final String color;
		
		Type(String displayName, double baseStorage, double baseOutput, String color) {
			this.displayName = displayName;
			this.baseStorage = baseStorage;
			this.baseOutput = baseOutput;
			this.color = color;
		}
		
		public String getDisplayName() { return displayName; }
		public double getBaseStorage() { return baseStorage; }
		public double getBaseOutput() { return baseOutput; }
		public String getColor() { return color; }
	}
	
	/**
	 * Reactor operational status.
	 */
	public enum Status {
		/**
		 * The active flag here marks STARTING as active, but Reactor.isActive counts only RUNNING
		 * and OVERLOADING, so the two checks disagree for STARTING.
		 */
		OFFLINE("§cOffline", false),
		STARTING("§eStarting...", true),
		RUNNING("§aRunning", true),
		OVERLOADING("§4Overloading!", true),
		MELTDOWN("§4MELTDOWN!", false),
		COOLDOWN("§3Cooldown", false);
		
		private final String displayName;
		private final boolean active;
		
		Status(String displayName, boolean active) {
			this.displayName = displayName;
			this.active = active;
		}
		
		public String getDisplayName() { return displayName; }
		public boolean isActive() { return active; }
	}

	/**
	 * A null type throws NullPointerException when capacity and output are read from it;
	 * efficiency starts at 1.0 and both timestamps at the current time.
	 */
	public Reactor(long id, UUID ownerUuid, String name, String world,
	               int x, int y, int z, Type type) {
		this.id = id;
		this.ownerUuid = ownerUuid;
		this.name = name;
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
		this.type = type;
		this.status = Status.OFFLINE;
		this.energyStored = 0;
		this.maxEnergyStorage = type.getBaseStorage();
		this.energyPerTick = type.getBaseOutput();
		this.fuelRemaining = 0;
		this.efficiency = 1.0;
		this.createdAt = System.currentTimeMillis();
		this.lastTickMs = System.currentTimeMillis();
	}

	/** Restores persisted status, energy, fuel and timing values (constructor initializes defaults). */
	public void applyPersistedState(Status status, double energyStored, double maxEnergyStorage,
	                                double energyPerTick, int fuelRemaining, double efficiency,
	                                long createdAt, long lastTickMs) {
		// Inputs are clamped: a null status becomes OFFLINE, capacity is at least 1.0 so
		// getEnergyPercent has a nonzero divisor, and efficiency goes through setEfficiency for
		// the 0 to 2 range. Stored energy is only floored at 0, not capped, so 1500 stored with
		// capacity 1000 stays 1500.
		this.status = status != null ? status : Status.OFFLINE;
		this.energyStored = Math.max(0.0, energyStored);
		this.maxEnergyStorage = Math.max(1.0, maxEnergyStorage);
		this.energyPerTick = Math.max(0.0, energyPerTick);
		this.fuelRemaining = Math.max(0, fuelRemaining);
		setEfficiency(efficiency);
		this.createdAt = createdAt;
		this.lastTickMs = lastTickMs;
	}

	public long getId() { return id; }
	public UUID getOwnerUuid() { return ownerUuid; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getWorld() { return world; }
	public int getX() { return x; }
	public int getY() { return y; }
	public int getZ() { return z; }
	public Type getType() { return type; }
	public Status getStatus() { return status; }
	public void setStatus(Status status) { this.status = status; }
	public double getEnergyStored() { return energyStored; }
	public void setEnergyStored(double energy) { this.energyStored = Math.max(0, energy); }
	public double getMaxEnergyStorage() { return maxEnergyStorage; }
	/**
	 * Not validated; a capacity of 0 makes getEnergyPercent return NaN or Infinity.
	 */
	public void setMaxEnergyStorage(double max) { this.maxEnergyStorage = max; }
	public double getEnergyPerTick() { return energyPerTick; }
	public void setEnergyPerTick(double output) { this.energyPerTick = output; }
	public int getFuelRemaining() { return fuelRemaining; }
	public void setFuelRemaining(int fuel) { this.fuelRemaining = Math.max(0, fuel); }
	public double getEfficiency() { return efficiency; }
	/**
	 * Example: 2.5 stores 2.0 and -1 stores 0.
	 */
	public void setEfficiency(double efficiency) { this.efficiency = Math.max(0, Math.min(2.0, efficiency)); }
	public long getCreatedAt() { return createdAt; }
	public long getLastTickMs() { return lastTickMs; }
	public void setLastTickMs(long tickMs) { this.lastTickMs = tickMs; }
	
	// Helper methods
	public void addEnergy(double amount) {
		// Example: with 900 stored and capacity 1000, adding 200 stores 1000 and the excess is
		// lost.
		this.energyStored = Math.min(maxEnergyStorage, energyStored + amount);
	}
	
	/** Remove up to {@code amount} energy; returns the actual amount removed. */
	public double extractEnergy(double amount) {
		// Example: with 30 stored, a request for 50 returns 30 and leaves 0.
		if (energyStored >= amount) {
			energyStored -= amount;
			return amount;
		}
		double extracted = energyStored;
		energyStored = 0;
		return extracted;
	}

	public boolean hasFuel() {
		return fuelRemaining > 0;
	}
	
	public void consumeFuel() {
		if (fuelRemaining > 0) fuelRemaining--;
	}
	
	public double getEnergyPercent() {
		// Example: 250 of 1000 gives 25.0.
		return (energyStored / maxEnergyStorage) * 100;
	}
	
	public long getUptimeMs() {
		// Counts from createdAt, which applyPersistedState may replace, so after a restore it
		// measures from the restored creation time.
		return System.currentTimeMillis() - createdAt;
	}
	
	public String getTypeColor() {
		return type.getColor();
	}

	/** Whether the reactor is running or overloading. */
	public boolean isActive() {
		return status == Status.RUNNING || status == Status.OVERLOADING;
	}
}
