package horse.schvung.equilab.network
