package com.prilavia.pkt;

import com.prilavia.util.UtlPool;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Registry of packet types by id, making their bodies, packets and pooled packets. The subheader
 * types are registered here; callers register their own body types.
 */
public final class PktFactory {
	/**
	 * A registered packet type: its body class, the body's create method and, once used, its pool.
	 */
	public static final class PacketType {
		private final Class<? extends PktBody> bodyClass;
		private final Function<Properties, PktBody> creator;
		private UtlPool<PktPacket> pool;

		private PacketType(Class<? extends PktBody> bodyClass, Function<Properties, PktBody> creator) {
			this.bodyClass = bodyClass;
			this.creator = creator;
		}
	}

	private final static PktFactory instance = new PktFactory();

	private final Map<Integer, PacketType> packetTypes = new ConcurrentHashMap<Integer, PacketType>();

	private PktFactory() {
		registerPacketType(0x1, PktSubheaderRR.class, PktSubheaderRR::create);
		registerPacketType(0x2, PktSubheaderFMC.class, PktSubheaderFMC::create);
		registerPacketType(0x3, PktSubheaderFUC.class, PktSubheaderFUC::create);
		registerPacketType(0x5, PktSubheaderSMA.class, PktSubheaderSMA::create);
		registerPacketType(0x7, PktSubheaderODS.class, PktSubheaderODS::create);
	}

	/**
	 * Returns the factory.
	 */
	public final static PktFactory getInstance() {
		return instance;
	}

	/**
	 * Registers a packet type: the id its body carries, its body class and the body's create
	 * method.
	 */
	public final void registerPacketType(int id, Class<? extends PktBody> bodyClass, Function<Properties, PktBody> creator) {
		packetTypes.put(id, new PacketType(bodyClass, creator));
	}

	/**
	 * Returns the registered packet type of the id, or null for an id not registered.
	 */
	public final PacketType getPacketType(int id) {
		return packetTypes.get(id);
	}

	private final PacketType getRegisteredPacketType(int id) {
		PacketType packetType = getPacketType(id);
		if (packetType == null) {
			throw new IllegalArgumentException("unknown packet type id=" + id);
		}
		return packetType;
	}

	/**
	 * Returns the name of the registered packet type: its body's simple class name.
	 */
	public final String getPacketTypeNameFromId(int id) {
		return getRegisteredPacketType(id).bodyClass.getSimpleName();
	}

	/**
	 * Makes a body of the registered packet type.
	 */
	public final PktBody createPacketBody(int id) {
		return getRegisteredPacketType(id).creator.apply(null);
	}

	/**
	 * Makes a packet of the registered type: its body, the header that describes it and the packet.
	 */
	public final PktPacket createPacket(int id) {
		PktBody body = createPacketBody(id);
		return PktPacket.create(PktHeader.create(body, null), body, null, 0);
	}

	/**
	 * Hands out a packet of the registered type from its pool, with one owner; its owners' last
	 * dispose gives it back. Fails for a type whose body is not resettable.
	 */
	public final PktPacket createPooledPacket(int id) {
		PacketType packetType = getRegisteredPacketType(id);
		if (packetType.pool == null) {
			packetType.pool = UtlPool.create(packetType.bodyClass, () -> createPacket(id));
		}
		return packetType.pool.get().undispose();
	}
}
