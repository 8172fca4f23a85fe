package training

class GaitTransitionCounter() {
    /**
     * Get a map of the total number of switches from a gait to another in the training
     * @param strideSegments A set of stride with their common segments
     * @return a map of the number of transitions from one gait to another   map[startGaitLabel][endGaitLabel] = x
     */
    fun fromStrideCommonSegments(strideSegments: List<List<GaitSegment>>): HashMap<String, HashMap<String, Int>> {
        // The outer key is the gait a step leaves and the inner key is the gait it enters. Gaits
        // are compared by their string labels.
        val map: HashMap<String, HashMap<String, Int>> = hashMapOf()

        // For each stride
        for(strideSegment in strideSegments) {

            // A transition needs at least 2 elements
            if(strideSegment.size < 2) continue

            // For each point from the segment
            for(pointIndex in 1 until strideSegment.size) {

                // Initial and final gait
                val gaitTo = strideSegment[pointIndex].gaitEnum().toString()
                // Only neighbours within one stride are paired, so a change between two strides is
                // never counted. For example, walk, trot, trot, walk gives walk→trot = 1 and
                // trot→walk = 1.
                val gaitFrom = strideSegment[pointIndex - 1].gaitEnum().toString()

                // Skip if there is no transition
                if(gaitFrom == gaitTo) continue

                // Get the current map or create it
                val currentList = map[gaitFrom] ?: hashMapOf()
                val existingCount = currentList[gaitTo] ?: 0

                // Set the new map as the current one for that gait
                currentList[gaitTo] = (existingCount + 1)
                // Writing the inner map back is needed when it was just created for a new starting
                // gait.
                map[gaitFrom] = currentList
            }
        }

        // Return the map of all gaits for that training
        return map
    }

    /**
     * Get a map of the total number of switches from a gait to another in the training
     * @param strideSegments A set of stride with their common segments
     * @return a map of the number of transitions from one gait to another   map[startGaitLabel][endGaitLabel] = x
     */
    fun fromStrideSegments(strideSegments: List<List<TrainingPoint>>): HashMap<String, HashMap<String, Int>> {
        // Same counting as fromStrideCommonSegments, but the gait is read from each
        // TrainingPoint's gaitEnum property.
        val map: HashMap<String, HashMap<String, Int>> = hashMapOf()

        // For each stride
        for(strideSegment in strideSegments) {

            // A transition needs at least 2 elements
            if(strideSegment.size < 2) continue

            // For each point from the segment
            for(pointIndex in 1 until strideSegment.size) {

                // Initial and final gait
                val gaitTo = strideSegment[pointIndex].gaitEnum.toString()
                val gaitFrom = strideSegment[pointIndex - 1].gaitEnum.toString()

                // Skip if there is no transition
                if(gaitFrom == gaitTo) continue

                // Get the current map or create it
                val currentList = map[gaitFrom] ?: hashMapOf()
                val existingCount = currentList[gaitTo] ?: 0

                // Set the new map as the current one for that gait
                currentList[gaitTo] = (existingCount + 1)
                // Writing the inner map back is needed when it was just created for a new starting
                // gait.
                map[gaitFrom] = currentList
            }
        }

        // Return the map of all gaits for that training
        return map
    }
}
