/*
 * Builds DoubleDeque and SampleBuffer objects over either a plain mutable list or a
 * CircularBuffer, so callers can change the storage without changing how they add and remove
 * values. In the list-backed deques, the overflow policy chooses the end that new values enter at.
 * removeOldest takes from the other end, so the list behaves as a queue under either policy. The
 * list versions do not cap their size: a deque keeps its starting length only while each add is
 * paired with a removeOldest. The CircularBuffer versions cast every value they read back to
 * Double or Float, so the buffer must hold that type.
 */
package app.gait2

object BufferFactory {

    /**
     * Buffer implementation backed by plain lists.
     */
    fun createListBuffer(type: CircularBuffer.OverflowPolicy, maxSize: Int = 0, obj: Double? = null): DoubleDeque {
        return when (type) {
            CircularBuffer.OverflowPolicy.DROP_FIRST_ADD_LAST -> {
                object : DoubleDeque {
                    /**
                     * When obj is given, the list starts as maxSize copies of it, so reads by
                     * index and averages work before any real sample arrives; without obj, it
                     * starts empty and maxSize is not used.
                     */
                    val set = if (obj != null) MutableList(maxSize) { obj } else mutableListOf<Double>()
                    override val size get() = set.size

                    /**
                     * Values are appended at the end, so index 0 holds the oldest value and
                     * first() or get(0) reads it; removing from an empty list throws.
                     */
                    override fun removeOldest(): Double {
                        return set.removeAt(0)
                    }

                    override fun add(v: Double) {
                        set.add(v)
                    }

                    override fun toDoubleArray(): DoubleArray {
                        return set.toDoubleArray()
                    }

                    override fun average(): Double {
                        return set.average()
                    }

                    override fun first(): Double {
                        return set.first()
                    }

                    override fun last(): Double {
                        return set.last()
                    }

                    override fun get(i: Int): Double {
                        return set[i]
                    }

                }
            }
            // Here values enter at index 0, so first() and get(0) return the newest value.
            // Example: [0, 0, 0, 0] becomes [5, 0, 0, 0, 0] after add(5), and removeOldest drops
            // the trailing 0 to leave four entries.
            CircularBuffer.OverflowPolicy.ADD_FIRST_DROP_LAST -> {
                object : DoubleDeque {
                    val set = if (obj != null) MutableList(maxSize) { obj } else mutableListOf<Double>()
                    override val size get() = set.size

                    override fun removeOldest(): Double {
                        return set.removeAt(set.size - 1)
                    }

                    override fun add(v: Double) {
                        set.add(0, v)
                    }

                    override fun toDoubleArray(): DoubleArray {
                        return set.toDoubleArray()
                    }

                    override fun average(): Double {
                        return set.average()
                    }

                    override fun first(): Double {
                        return set.first()
                    }

                    override fun last(): Double {
                        return set.last()
                    }

                    override fun get(i: Int): Double {
                        return set[i]
                    }
                }
            }
        }
    }

    /**
     * Buffer backed by a CircularBuffer.
     */
    fun createBuffer(type: CircularBuffer.OverflowPolicy, maxSize: Int = 0, obj: Double? = null): DoubleDeque {
        return object : DoubleDeque {
            /**
             * With obj, the CircularBuffer is built with maxSize and obj as its filler; without
             * obj, only the policy is passed.
             */
            val set = if (obj != null) CircularBuffer(type, maxSize) { obj } else CircularBuffer(type)
            override val size get() = set.size()

            override fun removeOldest(): Double {
                return set.removeFirst() as Double
            }

            override fun add(v: Double) {
                set.add(v)
            }

            override fun toDoubleArray(): DoubleArray {
                return set!!.toDoubleArray()
            }

            override fun average(): Double {
                return set!!.average()
            }

            override fun first(): Double {
                return set.getFirst() as Double
            }

            override fun last(): Double {
                return set.getLast() as Double
            }

            override fun get(i: Int): Double {
                return set.getAt(i) as Double
            }

        }
    }

    /**
     * Sample buffer backed by a CircularBuffer, oldest sample first.
     */
    fun createDefault(): SampleBuffer {
        return object : SampleBuffer {
            val set = CircularBuffer(CircularBuffer.OverflowPolicy.DROP_FIRST_ADD_LAST)

            override fun getSize(): Int {
                return set.size()
            }

            override fun add(sample: Float) {
                set.add(sample)
            }

            override fun sum(): Float {
                return set.sum()
            }

            override fun oldest(): Float {
                // Reading the oldest sample also removes it, so each call shortens the buffer by
                // one.
                return set.removeFirst() as Float
            }
        }
    }

    /**
     * Sample buffer backed by a plain list, oldest sample first.
     */
    fun createAlternate(): SampleBuffer {
        return object : SampleBuffer {
            val set = mutableListOf<Float>()

            override fun getSize(): Int {
                return set.size
            }

            override fun add(sample: Float) {
                set.add(sample)
            }

            override fun sum(): Float {
                return set.sum()
            }

            override fun oldest(): Float {
                return set.removeAt(0)
            }
        }
    }
}
